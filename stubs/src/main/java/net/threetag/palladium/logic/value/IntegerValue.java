// Stand-in for Palladium's IntegerValue: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;

public abstract class IntegerValue extends Value {
    private final String modify;

    /**
     * @param modify an arithmetic expression applied to the integer, with {@code x} (or
     *               {@code value}) standing for it, e.g. "x * 2 + 1"; empty leaves it unchanged
     */
    protected IntegerValue(String modify) {
        this.modify = modify;
    }

    /** The optional "modify" field. */
    public static <T extends IntegerValue> RecordCodecBuilder<T, String> modifyFunctionCodec() {
        return Codec.STRING.optionalFieldOf("modify", "").forGetter(value -> ((IntegerValue) value).modify);
    }

    /** The unmodified integer in the context. */
    public abstract int getInteger(DataContext context);

    /** The integer after the modify expression. */
    @Override
    public Object get(DataContext context) {
        int value = this.getInteger(context);
        if (this.modify.isBlank()) return value;
        return (int) Math.round(new Expression(this.modify, value).parse());
    }

    /** Serializer base for integer values. */
    public abstract static class IntSerializer<T extends IntegerValue> extends ValueSerializer<T> {
        @Override
        public SettingType getReturnType() {
            return TYPE_INT;
        }
    }

    /** A small evaluator for + - * / % and parentheses over numbers and x/value. */
    private static final class Expression {
        private final String text;
        private final double x;
        private int pos;

        Expression(String text, double x) {
            this.text = text.replace(" ", "");
            this.x = x;
        }

        double parse() {
            double result = this.sum();
            if (this.pos != this.text.length()) throw new IllegalArgumentException("Unexpected '" + this.text.charAt(this.pos) + "' in " + this.text);
            return result;
        }

        private double sum() {
            double result = this.product();
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                if (c == '+') { this.pos++; result += this.product(); }
                else if (c == '-') { this.pos++; result -= this.product(); }
                else break;
            }
            return result;
        }

        private double product() {
            double result = this.factor();
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                if (c == '*') { this.pos++; result *= this.factor(); }
                else if (c == '/') { this.pos++; result /= this.factor(); }
                else if (c == '%') { this.pos++; result %= this.factor(); }
                else break;
            }
            return result;
        }

        private double factor() {
            if (this.pos >= this.text.length()) throw new IllegalArgumentException("Incomplete expression " + this.text);
            char c = this.text.charAt(this.pos);
            if (c == '-') { this.pos++; return -this.factor(); }
            if (c == '(') {
                this.pos++;
                double inner = this.sum();
                if (this.pos >= this.text.length() || this.text.charAt(this.pos) != ')') throw new IllegalArgumentException("Missing ) in " + this.text);
                this.pos++;
                return inner;
            }
            int start = this.pos;
            if (Character.isLetter(c)) {
                while (this.pos < this.text.length() && Character.isLetter(this.text.charAt(this.pos))) this.pos++;
                String name = this.text.substring(start, this.pos);
                if (name.equals("x") || name.equals("value")) return this.x;
                throw new IllegalArgumentException("Unknown variable " + name + " in " + this.text);
            }
            while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) this.pos++;
            if (start == this.pos) throw new IllegalArgumentException("Unexpected '" + c + "' in " + this.text);
            return Double.parseDouble(this.text.substring(start, this.pos));
        }
    }
}

// Replacement for DataFixerUpper's RecordCodecBuilder: only the members Fenvilia uses.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builds a record's codec from its fields: each field is a map codec with a getter; a group of
 * fields is applied to the record's constructor.
 *
 * @param <O> the record
 * @param <F> the value this part decodes to
 */
public final class RecordCodecBuilder<O, F> {
    private final List<FieldPart<O>> fields;
    private final Decoder<F> decoder;

    private RecordCodecBuilder(List<FieldPart<O>> fields, Decoder<F> decoder) {
        this.fields = fields;
        this.decoder = decoder;
    }

    /** One field of a record, encoded from the record through its getter. */
    private record FieldPart<O>(Function<O, ?> getter, MapCodec<?> codec) {
        @SuppressWarnings("unchecked")
        <T> RecordBuilder<T> encode(O record, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return ((MapCodec<Object>) codec).encode(getter.apply(record), ops, prefix);
        }
    }

    /** Decodes this part from a map. */
    private interface Decoder<F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);
    }

    /** The field read through the getter. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(List.of(new FieldPart<>(getter, codec)), new Decoder<>() {
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) { return codec.decode(ops, input); }
        });
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return built.decoder.decode(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                RecordBuilder<T> out = prefix;
                for (FieldPart<O> field : built.fields) out = field.encode(input, ops, out);
                return out;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return built.fields.stream().flatMap(f -> f.codec().keys(ops));
            }
        };
    }

    @SafeVarargs
    private static <O, R> RecordCodecBuilder<O, R> combine(Function<Object[], R> function, RecordCodecBuilder<O, ?>... parts) {
        List<FieldPart<O>> fields = Stream.of(parts).flatMap(p -> p.fields.stream()).toList();
        return new RecordCodecBuilder<>(fields, new Decoder<>() {
            public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[parts.length];
                // Decoding stops at the first part that fails, so later parts are never read and
                // their messages are lost; DataFixerUpper's RecordCodecBuilder decodes every part
                // and joins all of their error messages.
                for (int i = 0; i < parts.length; i++) {
                    DataResult<?> value = parts[i].decoder.decode(ops, input);
                    if (value.isError()) {
                        String message = value.error().orElseThrow().message();
                        // The new error keeps only the message text and drops any partial result.
                        // DataFixerUpper carries partial results through, so a caller using
                        // resultOrPartial gets nothing from this stub.
                        return DataResult.error(() -> message);
                    }
                    values[i] = value.getOrThrow();
                }
                // The success takes DataResult.success's default lifecycle and ignores the
                // lifecycles of the parts' results, which DataFixerUpper combines.
                return DataResult.success(function.apply(values));
            }
        });
    }

    /** The builder handed to create and mapCodec. */
    public static final class Instance<O> {
        /** A part that reads nothing and gives the value. */
        public <A> RecordCodecBuilder<O, A> point(A value) {
            return new RecordCodecBuilder<>(List.of(), new Decoder<>() {
                public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value); }
            });
        }

        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> p1) {
            return new P1<>(p1);
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2) {
            return new P2<>(p1, p2);
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3) {
            return new P3<>(p1, p2, p3);
        }

        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4) {
            return new P4<>(p1, p2, p3, p4);
        }

        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5) {
            return new P5<>(p1, p2, p3, p4, p5);
        }

        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6) {
            return new P6<>(p1, p2, p3, p4, p5, p6);
        }

        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7) {
            return new P7<>(p1, p2, p3, p4, p5, p6, p7);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8) {
            return new P8<>(p1, p2, p3, p4, p5, p6, p7, p8);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9) {
            return new P9<>(p1, p2, p3, p4, p5, p6, p7, p8, p9);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10) {
            return new P10<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11) {
            return new P11<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12) {
            return new P12<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13) {
            return new P13<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13, RecordCodecBuilder<O, T14> p14) {
            return new P14<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13, RecordCodecBuilder<O, T14> p14, RecordCodecBuilder<O, T15> p15) {
            return new P15<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13, RecordCodecBuilder<O, T14> p14, RecordCodecBuilder<O, T15> p15, RecordCodecBuilder<O, T16> p16) {
            return new P16<>(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16);
        }
    }

    /** A group of 1 field(s), applied to the record's constructor. */
    public record P1<O, T1>(RecordCodecBuilder<O, T1> p1) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function<T1, R> function) {
            // The instance argument is never read here. In DataFixerUpper it is the applicative
            // whose ap methods join the parts.
            return combine(v -> function.apply((T1) v[0]), p1);
        }
    }

    /** A group of 2 field(s), applied to the record's constructor. */
    public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, BiFunction<T1, T2, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1]), p1, p2);
        }
    }

    /** A group of 3 field(s), applied to the record's constructor. */
    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]), p1, p2, p3);
        }
    }

    /** A group of 4 field(s), applied to the record's constructor. */
    public record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]), p1, p2, p3, p4);
        }
    }

    /** A group of 5 field(s), applied to the record's constructor. */
    public record P5<O, T1, T2, T3, T4, T5>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]), p1, p2, p3, p4, p5);
        }
    }

    /** A group of 6 field(s), applied to the record's constructor. */
    public record P6<O, T1, T2, T3, T4, T5, T6>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]), p1, p2, p3, p4, p5, p6);
        }
    }

    /** A group of 7 field(s), applied to the record's constructor. */
    public record P7<O, T1, T2, T3, T4, T5, T6, T7>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]), p1, p2, p3, p4, p5, p6, p7);
        }
    }

    /** A group of 8 field(s), applied to the record's constructor. */
    public record P8<O, T1, T2, T3, T4, T5, T6, T7, T8>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]), p1, p2, p3, p4, p5, p6, p7, p8);
        }
    }

    /** A group of 9 field(s), applied to the record's constructor. */
    public record P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]), p1, p2, p3, p4, p5, p6, p7, p8, p9);
        }
    }

    /** A group of 10 field(s), applied to the record's constructor. */
    public record P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
        }
    }

    /** A group of 11 field(s), applied to the record's constructor. */
    public record P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11);
        }
    }

    /** A group of 12 field(s), applied to the record's constructor. */
    public record P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12);
        }
    }

    /** A group of 13 field(s), applied to the record's constructor. */
    public record P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13);
        }
    }

    /** A group of 14 field(s), applied to the record's constructor. */
    public record P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13, RecordCodecBuilder<O, T14> p14) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
        }
    }

    /** A group of 15 field(s), applied to the record's constructor. */
    public record P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13, RecordCodecBuilder<O, T14> p14, RecordCodecBuilder<O, T15> p15) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15);
        }
    }

    /** A group of 16 field(s), applied to the record's constructor. */
    public record P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16>(RecordCodecBuilder<O, T1> p1, RecordCodecBuilder<O, T2> p2, RecordCodecBuilder<O, T3> p3, RecordCodecBuilder<O, T4> p4, RecordCodecBuilder<O, T5> p5, RecordCodecBuilder<O, T6> p6, RecordCodecBuilder<O, T7> p7, RecordCodecBuilder<O, T8> p8, RecordCodecBuilder<O, T9> p9, RecordCodecBuilder<O, T10> p10, RecordCodecBuilder<O, T11> p11, RecordCodecBuilder<O, T12> p12, RecordCodecBuilder<O, T13> p13, RecordCodecBuilder<O, T14> p14, RecordCodecBuilder<O, T15> p15, RecordCodecBuilder<O, T16> p16) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> function) {
            return combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15]), p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16);
        }
    }

    /** A function of 3 arguments. */
    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    /** A function of 4 arguments. */
    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    /** A function of 5 arguments. */
    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    /** A function of 6 arguments. */
    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    /** A function of 7 arguments. */
    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    /** A function of 8 arguments. */
    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    /** A function of 9 arguments. */
    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }

    /** A function of 10 arguments. */
    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    /** A function of 11 arguments. */
    @FunctionalInterface
    public interface Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11);
    }

    /** A function of 12 arguments. */
    @FunctionalInterface
    public interface Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12);
    }

    /** A function of 13 arguments. */
    @FunctionalInterface
    public interface Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13);
    }

    /** A function of 14 arguments. */
    @FunctionalInterface
    public interface Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14);
    }

    /** A function of 15 arguments. */
    @FunctionalInterface
    public interface Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15);
    }

    /** A function of 16 arguments. */
    @FunctionalInterface
    public interface Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15, T16 t16);
    }
}

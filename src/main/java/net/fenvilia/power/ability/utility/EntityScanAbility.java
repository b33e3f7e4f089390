/*
 * Reads values from a targeted living entity and reports them either as chat lines or as a HUD
 * snapshot packet. When the ability first ticks on the server for a player, scan finds a target
 * within range through GeneticAnalyzer and has rows build one row per configured Field. It then
 * sends a ScanReport to the ServerPlayer when a Panel is configured, or one system message per
 * line otherwise. Each Field takes its number from exactly one source (averaged attachments, an
 * attribute value, or health or absorption), and its format turns that number into text. The field
 * list and panel are set in the constructor and only read afterwards.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.genetics.GeneticTrait;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.genetics.PowerColors;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.scan.ScanReport;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class EntityScanAbility extends Ability {

    /** Optional target-analysis HUD configuration. Omitting {@code panel} keeps chat output. */
    public record Panel(String title, String colorAttachment, int lifetime, int columnWidth, int columns,
                        double retentionAngle, int lookAwayGrace) {
        /**
         * The record keeps the colour attachment as a string, so decoding turns the parsed
         * Identifier back into text and encoding parses it again. Every numeric setting is bounded
         * by its range and falls back to its default when omitted, for example 200 lifetime ticks
         * and 2 columns.
         */
        public static final Codec<Panel> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("title", "TARGET ANALYSIS").forGetter(Panel::title),
                Identifier.CODEC.optionalFieldOf("color_attachment", Identifier.parse("fenvilia:genetics/main_color"))
                        .forGetter(p -> Identifier.parse(p.colorAttachment)),
                Codec.intRange(0, 1200).optionalFieldOf("lifetime_ticks", 200).forGetter(Panel::lifetime),
                Codec.intRange(160, 320).optionalFieldOf("column_width", 210).forGetter(Panel::columnWidth),
                Codec.intRange(1, 2).optionalFieldOf("columns", 2).forGetter(Panel::columns),
                Codec.doubleRange(0, 90).optionalFieldOf("retention_angle", 12D).forGetter(Panel::retentionAngle),
                Codec.intRange(0, 100).optionalFieldOf("look_away_grace_ticks", 12).forGetter(Panel::lookAwayGrace))
                .apply(i, (title, color, lifetime, width, columns, angle, grace) ->
                        new Panel(title, color.toString(), lifetime, width, columns, angle, grace)));

        public ScanReport snapshot(Player viewer, LivingEntity target, double range, String source,
                List<ScanReport.Row> rows) {
            // The colour comes from the viewer's configured attachment through read, so a missing
            // attachment gives 0 and a boolean gives 1 or 0, and the cast drops any fraction. A
            // result of 0 falls back to the viewer's MAIN_COLOR genome trait.
            int colorId = (int) EntityScanAbility.read(viewer, colorAttachment);
            if (colorId == 0) colorId = GenomeData.read(viewer, GeneticTrait.MAIN_COLOR);
            // The definition's colour string loses its first character and the rest is parsed as
            // hex, so "#FF8800" becomes 0xFF8800, and text that is not hex makes parseInt throw.
            // When no definition exists, the accent is 0x66DDFF, the same cyan that chat output
            // uses for values.
            int accent = PowerColors.definition(colorId).map(c -> Integer.parseInt(c.color().substring(1), 16)).orElse(0x66DDFF);
            return new ScanReport(target.getId(), target.getUUID(), target.getDisplayName().getString(), title,
                    rows, accent, lifetime, columnWidth, columns, range, source, retentionAngle, lookAwayGrace);
        }
    }

    /** One report row. */
    public record Field(String label, List<String> attachments, String format, Map<String, Double> tiers,
                        Optional<Identifier> attribute, Optional<String> metric) {
        /**
         * Attachments default to an empty list, format to "number" and tiers to an empty map.
         * Every decoded entry passes through the validating constructor, so an invalid combination
         * fails while the ability is being loaded.
         */
        static final Codec<Field> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("label").forGetter(Field::label),
                Codec.STRING.listOf().optionalFieldOf("attachments", List.of()).forGetter(Field::attachments),
                Codec.STRING.optionalFieldOf("format", "number").forGetter(Field::format),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("tiers", Map.of()).forGetter(Field::tiers),
                Identifier.CODEC.optionalFieldOf("attribute").forGetter(Field::attribute),
                Codec.STRING.optionalFieldOf("metric").forGetter(Field::metric))
                .apply(i, (label, attachments, format, tiers, attribute, metric) ->
                        new Field(label, attachments, format, tiers, attribute, metric)));

        /**
         * This form can only describe attachment-backed rows, and an empty attachments list leaves
         * zero sources, which the main constructor rejects.
         */
        public Field(String label, List<String> attachments, String format, Map<String, Double> tiers) {
            this(label, attachments, format, tiers, Optional.empty(), Optional.empty());
        }

        public Field(String label, List<String> attachments, String format, Map<String, Double> tiers,
                     Optional<Identifier> attribute, Optional<String> metric) {
            // Copying first means later changes to the caller's list or map cannot alter the row,
            // and List.copyOf and Map.copyOf throw on null elements.
            attachments = List.copyOf(attachments);
            tiers = Map.copyOf(tiers);
            // Exactly one source is allowed: attachments ["a:b"] together with an attribute counts
            // 2 and is rejected, and so is a field with none.
            int sources = (attachments.isEmpty() ? 0 : 1) + (attribute.isPresent() ? 1 : 0)
                    + (metric.isPresent() ? 1 : 0);
            // Metric must be health or absorption, and format must be one of the seven names that
            // rows switches on. The label appears in the message to identify the bad entry.
            if (sources != 1
                    || metric.filter(m -> !List.of("health", "absorption").contains(m)).isPresent()
                    || !List.of("number", "percent", "boolean", "tier", "special_power", "weakness", "genetic_defect").contains(format))
                throw new IllegalArgumentException("Invalid scan field: " + label);
            // Each id is parsed only so that a malformed identifier fails here, at construction,
            // rather than during a scan.
            for (String id : attachments) Identifier.parse(id);
            this.label = label;
            this.attachments = attachments;
            this.format = format;
            this.tiers = tiers;
            this.attribute = attribute;
            this.metric = metric;
        }
    }

    /**
     * Range runs from 0.1 to 128 blocks with a default of 10, fields is required and panel is
     * optional. Palladium's shared codecs fill the properties, state and energy-bar arguments.
     */
    public static final MapCodec<EntityScanAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.1, 128).optionalFieldOf("range", 10D).forGetter(a -> a.range),
            Field.CODEC.listOf().fieldOf("fields").forGetter(a -> a.fields),
            Panel.CODEC.optionalFieldOf("panel").forGetter(a -> a.panel),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec())
            .apply(i, EntityScanAbility::new));

    /**
     * Maximum target distance; it is passed to GeneticAnalyzer.target and copied into the HUD
     * report.
     */
    private final double range;
    private final List<Field> fields;
    /**
     * Presence selects HUD packet output; absence selects chat messages.
     */
    private final Optional<Panel> panel;

    /**
     * Builds a chat-only scan with no panel.
     */
    public EntityScanAbility(double range, List<Field> fields, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(range, fields, Optional.empty(), p, s, e);
    }

    public EntityScanAbility(double range, List<Field> fields, Optional<Panel> panel,
                             AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.range = range;
        this.fields = List.copyOf(fields);
        this.panel = panel;
        // The limit is checked after super and the copy, so a list of more than 64 fields fails
        // construction anyway.
        if (fields.size() > 64) throw new IllegalArgumentException("At most 64 scan fields are supported");
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.ENTITY_SCAN.get(); }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Runs once when the ability activates, only on the server and only for players, so a
        // non-player holder never scans.
        if (entity instanceof Player player && !entity.level().isClientSide()) scan(player, instance);
    }

    /** Scans without an ability source. */
    public boolean scan(Player player) {
        // The empty source string marks a scan that no ability instance started.
        return scan(player, "");
    }

    public boolean scan(Player player, AbilityInstance<?> source) {
        // The instance's reference is carried into the ScanReport as its source text.
        return scan(player, source.getReference().toString());
    }

    /**
     * Returns true only when a target was found and a report was sent. It returns false on the
     * client, with no target in range, or when a panel is configured but the player is not a
     * ServerPlayer.
     */
    private boolean scan(Player player, String source) {
        if (player.level().isClientSide()) return false;
        var target = GeneticAnalyzer.target(player, range);
        if (target == null) return false;
        if (panel.isPresent()) {
            // Panel output needs a ServerPlayer to address the packet, and in that case there is
            // no fallback to chat.
            if (!(player instanceof ServerPlayer server)) return false;
            PacketDistributor.sendToPlayer(server, snapshot(player, target, source));
        } else {
            for (var line : report(target)) player.sendSystemMessage(line);
        }
        return true;
    }

    /**
     * Precondition: a panel must be configured, because orElseThrow throws on an empty Optional.
     */
    public ScanReport snapshot(Player viewer, LivingEntity target, String source) {
        return panel.orElseThrow().snapshot(viewer, target, range, source, rows(target));
    }

    /**
     * The first line names the subject, and each row follows with its label in white and its value
     * in cyan. The returned list is unmodifiable.
     */
    public List<Component> report(LivingEntity target) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Subject: ").append(target.getDisplayName()));
        for (var row : rows(target)) {
            lines.add(Component.literal(row.label() + ": ").withColor(0xFFFFFF)
                    .append(Component.literal(row.value()).withColor(0x66DDFF)));
        }
        return List.copyOf(lines);
    }

    private List<ScanReport.Row> rows(LivingEntity target) {
        List<ScanReport.Row> rows = new ArrayList<>(fields.size());
        for (Field field : fields) {
            // The source is tested in the order attribute, metric, attachments, and the
            // constructor ensures only one is present. An attribute missing from the registry or
            // from the entity gives 0. Attachment values are averaged, so 2 and 5 give 3.5.
            double value = field.attribute().isPresent()
                    ? BuiltInRegistries.ATTRIBUTE.get(field.attribute().get())
                    .filter(a -> target.getAttribute(a) != null)
                    .map(target::getAttributeValue).orElse(0D)
                    : field.metric().isPresent()
                    ? (field.metric().get().equals("health") ? target.getHealth() : target.getAbsorptionAmount())
                    : field.attachments().stream().mapToDouble(id -> read(target, id)).average().orElse(0);
            String text = switch (field.format()) {
                // A fraction is shown as a percentage with one decimal, so 0.256 gives "25.6%".
                case "percent" -> String.format(Locale.ROOT, "%.1f%%", value * 100D);
                // Any nonzero value counts as true, including negatives.
                case "boolean" -> value != 0 ? "True" : "False";
                // This picks the highest threshold that the value reaches. With tiers C=10, B=50
                // and A=100, a value of 60 gives "B-Tier", and anything below 10 gives "None".
                case "tier" -> field.tiers().entrySet().stream()
                        .filter(t -> value >= t.getValue()).max(Comparator.comparingDouble(Map.Entry::getValue))
                        .map(t -> t.getKey() + "-Tier").orElse("None");
                // The value is truncated to an int registry id, and an id with no entry shows as
                // "None".
                case "special_power" -> FenviliaRegistries.SPECIAL_POWERS.get((int) value).map(p -> p.name()).orElse("None");
                case "weakness" -> FenviliaRegistries.WEAKNESSES.get((int) value).map(p -> p.name()).orElse("None");
                case "genetic_defect" -> FenviliaRegistries.GENETIC_DEFECTS.get((int) value).map(p -> p.name()).orElse("None");
                // Whole numbers print without decimals, so 20.0 gives "20" and 18.5 gives "18.50".
                default -> value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.2f", value);
            };
            // Percent rows also carry the raw fraction as a float, and every other row carries -1.
            rows.add(new ScanReport.Row(field.label(), text,
                    field.format().equals("percent") ? (float) value : -1F));
        }
        return List.copyOf(rows);
    }

    /**
     * hasData is checked before getData so that reading a mob never creates the attachment. A
     * Number becomes its double, Boolean true becomes 1, and anything else, including false,
     * becomes 0.
     */
    private static double read(LivingEntity entity, String id) {
        AttachmentType<Object> type = PlayerAttachments.type(id);
        if (!entity.hasData(type)) return 0;
        Object value = entity.getData(type);
        return value instanceof Number number ? number.doubleValue() : Boolean.TRUE.equals(value) ? 1 : 0;
    }

    /**
     * Supplies the codec and the setting descriptions used for generated documentation.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<EntityScanAbility> {
        @Override public MapCodec<EntityScanAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, EntityScanAbility> b, HolderLookup.Provider p) {
            b.setDescription("Report selected target attachments once on activation. Multiple attachments in one field produce their average. Tier thresholds and registry-name formats are configurable; reading a mob never initializes attachments.");
            b.addOptional("range", SettingType.doubleRange(0.1, 128), "Maximum target distance in blocks.", 10);
            b.add("fields", SettingType.list(SettingType.simple("object")), "Report rows: label, exactly one source (attachments list, attribute ID, or metric health/absorption), format and optional tier thresholds. Formats: number, percent, boolean, tier, special_power, weakness, genetic_defect.");
            b.addOptional("panel", SettingType.simple("object"), "Optional target HUD instead of chat: title, color_attachment, lifetime_ticks (0 means no timeout while looking), column_width, columns, retention_angle (0-90 degrees, default 12), look_away_grace_ticks (0-100, default 12). Omit for chat output.", "chat");
        }
    }
}

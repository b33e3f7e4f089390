/*
 * Builds a genetic scan of the living entity an operator is looking at and delivers it. scan finds
 * the subject with target and, for server players, runs the research hooks. It then decides
 * whether to show the advanced section from whether the operator holds the bonus power, and hands
 * a Report to an output callback. report fills chat lines and parallel ScanReport rows through the
 * add helpers, so both lists carry the same labelled entries; the separators, the subject line and
 * the implant entries differ between them. A null researcher makes every trait visible; otherwise
 * GeneticResearch decides each trait.
 */
package net.fenvilia.genetics;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.fenvilia.item.InstalledImplants;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.scan.ScanReport;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.research.GeneticResearch;
import net.fenvilia.research.GeneticResearchEvents;
import net.fenvilia.research.ResearchService;
import net.threetag.palladium.util.EntityUtil;

public final class GeneticAnalyzer {
    private GeneticAnalyzer() {}

    private static final java.util.List<AttributeProfile.Stat> STATS = AttributeProfile.STATS;
    private static final java.util.List<String> FLAGS = AttributeProfile.FLAGS;

    /**
     * Casts a ray from the operator's eyes along the look direction for range blocks. Block
     * collision shapes stop it but fluids do not, and only living entities count. Returns the
     * entity struck, or null when a block or nothing is hit.
     */
    public static LivingEntity target(Player operator, double range) {
        Vec3 start = operator.getEyePosition();
        HitResult hit = EntityUtil.rayTraceWithEntities(operator, start,
                start.add(operator.getLookAngle().scale(range)), range, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity -> entity instanceof LivingEntity);
        return hit instanceof EntityHitResult result && result.getEntity() instanceof LivingEntity living ? living : null;
    }

    public static boolean scan(Player operator, double range, Identifier bonusPower) {
        // Default output: sends each report line to the operator as a system message, in order.
        return scan(operator, range, bonusPower, (subject, report) -> report.lines().forEach(operator::sendSystemMessage));
    }

    /**
     * Returns false without scanning on the client, while a pulse blocks the operator's devices,
     * or when no subject is in range. For server players the research hooks run before the report
     * is built.
     */
    public static boolean scan(Player operator, double range, Identifier bonusPower, BiConsumer<LivingEntity, Report> output) {
        if (operator.level().isClientSide() || ElectromagneticPulse.blocksDevices(operator)) return false;
        LivingEntity subject = target(operator, range);
        if (subject == null) return false;
        if (operator instanceof ServerPlayer researcher) {
            ResearchService.verifyResult(researcher, subject);
            GeneticResearchEvents.scan(researcher, subject);
        }
        net.threetag.palladium.power.EntityPowerHandler handler =
                net.threetag.palladium.power.PowerUtil.getPowerHandler(operator);
        // Advanced output needs an active instance of bonusPower in the operator's power handler;
        // a missing handler counts as not advanced.
        boolean advanced = handler != null && handler.getPowerInstance(bonusPower) != null;
        // Operators that are not server players pass a null researcher, which shows every trait.
        Report report = report(operator instanceof ServerPlayer researcher ? researcher : null, subject, advanced);
        output.accept(subject, report);
        return true;
    }

    /**
     * Without a researcher, no trait is hidden as unresearched.
     */
    public static List<Component> profile(LivingEntity subject, boolean advanced) {
        return profile(null, subject, advanced);
    }

    public static List<Component> profile(ServerPlayer researcher, LivingEntity subject, boolean advanced) {
        return report(researcher, subject, advanced).lines();
    }

    public record Report(java.util.List<Component> lines, java.util.List<ScanReport.Row> rows) {
        /**
         * Copies both lists, so the Report cannot be changed through the lists passed in;
         * List.copyOf also rejects null elements.
         */
        public Report {
            lines = java.util.List.copyOf(lines);
            rows = java.util.List.copyOf(rows);
        }
    }

    /**
     * Hidden-gene suffixes only appear when advanced is set and the subject has genome data, since
     * genome stays null otherwise.
     */
    public static Report report(ServerPlayer researcher, LivingEntity subject, boolean advanced) {
        java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
        java.util.ArrayList<ScanReport.Row> rows = new java.util.ArrayList<>();
        lines.add(Component.literal("--------------------------"));
        MutableComponent name = value("Subject", subject.getName().getString(), 0x615161).copy();
        if (advanced && MobGenetics.talented(subject)) name.append(Component.literal(" ★").withColor(0xFFD45A));
        lines.add(name);
        // total sums every stat percent plus 100 for each enabled flag, and withoutFlight leaves
        // out the flight stat; both count values even when they are displayed as ?.
        int total = 0;
        int withoutFlight = 0;
        Genome genome = advanced && GenomeData.has(subject) ? GenomeData.snapshot(subject) : null;
        for (AttributeProfile.Stat stat : STATS) {
            int raw = read(subject, "attribute/" + stat.key(), 0);
            // Regeneration is stored on a 0–7 scale and shown as a floored percent: raw 3 gives
            // floor(42.86) = 42%. Other stats are shown as stored.
            int percent = stat.key().equals("regeneration")
                    ? (int) Math.floor(raw / 7.0D * 100.0D)
                    : raw;
            boolean visible = visible(researcher, subject, "attribute/" + stat.key());
            add(lines, rows, stat.label(), visible
                            ? percent + "%" + hidden(genome, "attribute/" + stat.key(), stat.key().equals("regeneration"), false)
                            : "?",
                    stat.color());
            total += percent;
            if (!stat.key().equals("flight")) withoutFlight += percent;
        }
        // Flags read as booleans defaulting to false and are coloured grey when unresearched,
        // green when set and red when not.
        for (String flag : FLAGS) {
            boolean enabled = read(subject, "attribute/" + flag, false);
            boolean visible = visible(researcher, subject, "attribute/" + flag);
            add(lines, rows, Component.translatable("fenvilia.analyzer." + flag),
                    visible
                            ? (enabled ? "True" : "False") + hidden(genome, "attribute/" + flag, false, false)
                            : "?",
                    !visible ? 0xAAAAAA : enabled ? 0x00FF00 : 0xFF0000);
            if (enabled) total += 100;
        }
        if (advanced) {
            int color = net.fenvilia.genetics.GenomeData.read(subject, GeneticTrait.MAIN_COLOR);
            Optional<RegistryEntries.PowerColor> definition = PowerColors.definition(color);
            // The bracketed pair names the maternal and paternal colours and is left out without a
            // genome snapshot.
            String inherited = genome == null
                    ? ""
                    : " (" + colorName(genome.gene(GeneticTrait.MAIN_COLOR).maternal())
                    + " / " + colorName(genome.gene(GeneticTrait.MAIN_COLOR).paternal()) + ")";
            // A colour string is parsed by dropping its first character and reading the rest as
            // hex; an unknown colour shows as grey.
            add(lines, rows, "Main Color",
                    definition.map(c -> c.name()).orElse("Unknown") + inherited,
                    definition.map(c -> Integer.parseInt(c.color().substring(1), 16)).orElse(0xAAAAAA));
            for (int slot = 1; slot <= 3; slot++) {
                // Slot 1 reads px/special_power and slots 2 and 3 append their number, matching
                // the POWER_n trait paths. An id of 0 reads None, an unregistered id reads Unknown
                // (id).
                int id = read(subject, "px/special_power" + (slot == 1 ? "" : slot), 0);
                Optional<RegistryEntries.SpecialPower> entry = FenviliaRegistries.SPECIAL_POWERS.get(id);
                add(lines, rows, "Special Power " + slot,
                        entry.map(p -> p.name()).orElse(id == 0 ? "None" : "Unknown (" + id + ")")
                                + hidden(genome, "px/special_power" + (slot == 1 ? "" : slot), false, true),
                        entry.map(p -> Integer.parseInt(p.color().substring(1), 16)).orElse(0x555555));
            }
            // The averages are only shown once every research definition's trait is visible to the
            // researcher, which always holds with no researcher.
            boolean complete = GeneticResearch.definitions().stream()
                    .allMatch(d -> visible(researcher, subject, d.trait().path()));
            // Integer division truncates: withoutFlight 455 gives 50%, and total 1000 divided by
            // 15 gives 66%.
            add(lines, rows, "Overall", complete ? (withoutFlight / 9) + "%" : "?", 0xFFFFFF);
            add(lines, rows, "Total Overall", complete ? (total / 15) + "%" : "?", 0xFFFFFF);
        }
        lines.add(Component.literal("--------------------------"));
        // Implant lines are inserted just before the closing separator so they stay inside the
        // framed block.
        lines.addAll(lines.size() - 1, InstalledImplants.report(subject));
        // Each installed implant also becomes a row labelled Implant.
        for (RegistryEntries.Implant implant : InstalledImplants.installed(subject)) {
            rows.add(new ScanReport.Row("Implant", implant.name(), -1.0F));
        }
        return new Report(lines, rows);
    }

    private static void add(java.util.List<Component> lines, java.util.List<ScanReport.Row> rows,
                            String label, String text, int color) {
        add(lines, rows, Component.literal(label), text, color);
    }

    private static void add(java.util.List<Component> lines, java.util.List<ScanReport.Row> rows,
                            Component label, String text, int color) {
        lines.add(value(label, text, color));
        rows.add(new ScanReport.Row(label.getString(), text, -1.0F));
    }

    /**
     * A null researcher sees everything. Otherwise path must equal some GeneticTrait path, or
     * orElseThrow fails with NoSuchElementException.
     */
    private static boolean visible(ServerPlayer researcher, LivingEntity subject, String path) {
        if (researcher == null) return true;
        GeneticTrait trait = java.util.Arrays.stream(GeneticTrait.values())
                .filter(t -> t.path().equals(path)).findFirst().orElseThrow();
        return GeneticResearch.visible(researcher, subject, trait);
    }

    /**
     * Returns an empty suffix when there is no genome or it has no gene under key. Otherwise
     * returns " (maternal / paternal)", with each allele formatted like the displayed value.
     */
    private static String hidden(Genome genome, String key, boolean recovery, boolean power) {
        if (genome == null || !genome.traits().containsKey(key)) return "";
        Genome.Gene gene = genome.traits().get(key);
        return " (" + geneValue(gene.maternal(), recovery, power) + " / "
                + geneValue(gene.paternal(), recovery, power) + ")";
    }

    /**
     * power turns an id into a registered name, recovery scales like the regeneration stat, and
     * anything else prints the raw number.
     */
    private static String geneValue(int value, boolean recovery, boolean power) {
        if (power) {
            return FenviliaRegistries.SPECIAL_POWERS.get(value).map(p -> p.name())
                    .orElse(value == 0 ? "None" : "Unknown (" + value + ")");
        }
        return recovery ? (int) Math.floor(value / 7.0D * 100.0D) + "%" : Integer.toString(value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(LivingEntity subject, String path, T fallback) {
        var type = (AttachmentType<T>) PlayerAttachments.type("fenvilia:" + path);
        return subject.hasData(type) ? subject.getData(type) : fallback;
    }

    private static String colorName(int value) {
        return PowerColors.definition(value).map(c -> c.name()).orElse("Unknown");
    }

    private static Component value(String label, String value, int color) {
        return value(Component.literal(label), value, color);
    }

    /**
     * The label and colon take the light grey set on the empty parent, while the value carries its
     * own colour.
     */
    private static Component value(Component label, String value, int color) {
        return Component.empty().append(label).append(": ").withColor(0xCFCFCF)
                .append(Component.literal(value).withColor(color));
    }
}

/*
 * Client screen for an exosuit assembly bench. init builds every button, text field and slider
 * once. Each containerTick then reads the menu's page, busy state, tiers and inserted parts to
 * decide which widgets show, which can be clicked and what they say. Clicks reach the server in
 * two ways: a small id packed with the menu revision into an inventory button click, or a typed
 * AssemblyRequest packet sent through ClientPacketDistributor. The extract hooks draw panels,
 * socket cards, ammo counters and the feedback line from the same menu state. On the service page
 * the hex fields and RGB sliders edit one shared colour model, guarded by the updating flag.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.fenvilia.power.exosuit.ArmLasers;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.AssemblyMenu;
import net.fenvilia.power.exosuit.AssemblyRequest;
import net.fenvilia.power.exosuit.CapacityModules;
import net.fenvilia.power.exosuit.EmpDefenses;
import net.fenvilia.power.exosuit.EnergySystems;
import net.fenvilia.power.exosuit.ExosuitStand;
import net.fenvilia.power.exosuit.FlareSystems;
import net.fenvilia.power.exosuit.FootRepulsors;
import net.fenvilia.power.exosuit.HandRepulsors;
import net.fenvilia.power.exosuit.HeavyArmGuns;
import net.fenvilia.power.exosuit.HeavyKneeGuns;
import net.fenvilia.power.exosuit.HeavyLiveries;
import net.fenvilia.power.exosuit.HeavyMinigun;
import net.fenvilia.power.exosuit.HeavyThighGrenades;
import net.fenvilia.power.exosuit.Mark5Suitcase;
import net.fenvilia.power.exosuit.PropulsionGrenades;
import net.fenvilia.power.exosuit.ShoulderGuns;
import net.fenvilia.power.exosuit.SuitEnergy;
import net.fenvilia.power.exosuit.SuitModels;
import net.fenvilia.power.exosuit.SuitParts;
import net.fenvilia.power.exosuit.Unibeams;
import net.fenvilia.power.exosuit.WristMissiles;
import org.lwjgl.glfw.GLFW;

/**
 * Works on a fixed 386 by 260 canvas. Widget coordinates below are canvas-relative and get leftPos
 * and topPos added in Card and wherever containerTick moves a widget. Label coordinates in
 * extractLabels are used without that offset.
 */
public final class AssemblyScreen extends UIScaling<AssemblyMenu> {
  /**
   * Tab buttons are kept in fields so containerTick can show, hide, relabel and move them each
   * tick without rebuilding them.
   */
  private Button weaponsTab, flareTab, flareLoad, energyTab, laserTab, grenadeTab;
  /**
   * containerTick reads these lists by position (side 0 or 1, or tier minus one), so the order
   * buttons are added in init decides which side or level each one controls.
   */
  private final List<Button> grenadeLoads = new ArrayList<>(), laserLoads = new ArrayList<>(), capacityChoices = new ArrayList<>();
  private final List<Button> weaponLoads = new ArrayList<>();
  /**
   * True while the model picker lists heavy models instead of the paged standard models. It is
   * reset from the current model each time the picker opens and is flipped by heavyFamilyTab.
   */
  private boolean heavyFamily;
  private Button heavyFamilyTab;
  private final List<Button> heavyChoices = new ArrayList<>();
  /**
   * modelChoicePage is a zero-based page of three model cards. componentPage and componentPages
   * page the component list six cards at a time. componentPages starts at 1 so the clamp in
   * containerTick has a valid range before the first count.
   */
  private int modelChoicePage, componentPage, componentPages = 1;
  /**
   * Holds last tick's model-picker state so the picker defaults are applied only on the tick it
   * opens, not every tick.
   */
  private boolean modelPickerWasOpen;
  /**
   * hex has four rows: row 0 is the main plate colour, rows 1 and 2 are extra plate colours, and
   * row 3 is the light colour, as service() sends them.
   */
  private Button modelPrevious, modelNext, componentPrevious, componentNext; private EditBox name, serviceName; private final EditBox[] hex = new EditBox[4];
  /**
   * Three sliders per hex row, stored at index row * 3 + channel. Both the hex responder and
   * containerTick's index / 3 test rely on that layout.
   */
  private final List<AbstractSliderButton> channels = new ArrayList<>();
  /**
   * repairing is toggled by the Repair card and sent with each service request. serviceLoaded
   * makes the service fields fill from a part only once per visit to page 7. updating is raised
   * while a slider writes a hex field so the responder does not push the value back into the
   * sliders.
   */
  private Button serviceApply, repair; private boolean repairing, serviceLoaded, updating; private Button model, reactor, energy, make, collect, cancel, feetTab, handsTab, unibeamTab, empTab, wristReload; private final List<Button> components = new ArrayList<>(), mounts = new ArrayList<>(); private final List<Button> modelChoices = new ArrayList<>(), energyChoices = new ArrayList<>(), footChoices = new ArrayList<>(), handChoices = new ArrayList<>(), unibeamChoices = new ArrayList<>(), empChoices = new ArrayList<>();
  /**
   * selectedLivery starts as "standard". For heavy suits tertiaryPaint treats "standard" as having
   * no third plate colour, so changing the livery can reveal hex row 2.
   */
  private String selectedLivery = "standard"; private Button liveryChoice; private Button thighTab; private final List<Button> thighLoads = new ArrayList<>(), thighUnloads = new ArrayList<>(); private Button kneeGunTab; private final List<Button> kneeLoads = new ArrayList<>(), kneeUnloads = new ArrayList<>(); private Button heavyArmTab; private final List<Button> heavyArmLoads = new ArrayList<>(), heavyArmUnloads = new ArrayList<>();
  /**
   * Sends a capacity choice as a typed packet stamped with the menu revision. The Level cards send
   * 1 to 8, the capacity component card sends 1, and the Energy tab sends 0.
   */
  private void capacityAction(int tier) { ClientPacketDistributor.sendToServer(new AssemblyRequest.CapacitySelection(menu.containerId, menu.revision(), tier)); }
  /**
   * Sends a numeric weapon action code stamped with the menu revision. This file uses codes 0 to
   * 38 for tabs, installs, loads and unloads, and the server side gives them meaning.
   */
  private void weaponAction(int action) { ClientPacketDistributor.sendToServer(new AssemblyRequest.WeaponRequest(menu.containerId, menu.revision(), action)); }
  private static Component t(String value) { return Component.literal(value); }
  /**
   * Packs the menu revision above a 4-bit button id, so ids must stay within 0 to 15. For example,
   * revision 3 and id 5 give 3 << 4 | 5 = 53. Nothing is sent while gameMode is null.
   */
  private void action(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.revision() << 4 | id); }

  public AssemblyScreen(AssemblyMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title, 386, 260); inventoryLabelX = 16; inventoryLabelY = 167;
  }

  /**
   * Shortcut for an 18-pixel-high Card in the default teal accent whose click calls action(id).
   */
  private Button button(String label, int x, int y, int width, int id) { return addRenderableWidget(new Card(label, x, y, width, 18, id, 0xff79b9ca, null)); }

  /**
   * True if any of the four part slots holds a heavy model. The livery button, tertiaryPaint and
   * the livery field sent by service() all depend on this.
   */
  private boolean heavyAppearance() { for (int slot = 0; slot < 4; slot++) if (SuitModels.heavy(menu.part(slot))) return true; return false; }

  /**
   * Steps to the next of the first three livery ids, wrapping with % 3, then writes that livery's
   * palette into hex rows 0 to 2. The palette index is clamped to the palette's last entry, so a
   * two-colour palette fills row 2 with its second colour. Row 3, the light, is left alone.
   */
  private void nextLivery() { selectedLivery = HeavyLiveries.IDS.get((HeavyLiveries.IDS.indexOf(selectedLivery) + 1) % 3); List<Integer> palette = HeavyLiveries.palette(selectedLivery); for (int row = 0; row < 3; row++) hex[row].setValue(String.format("#%06X", palette.get(Math.min(row, palette.size() - 1)))); }

  /**
   * In a reactor-only bench only the reactor cards and Fabricate exist, and the method returns
   * early. Otherwise every widget for every page is created here, and containerTick decides which
   * ones are visible.
   */
  @Override protected void init() {
    super.init();
    if (menu.reactorOnly()) { initReactors(); return; }
    // The lists are emptied before refilling so that running init again does not leave old buttons
    // in them next to the new ones.
    weaponLoads.clear();
    // The first three top tabs send ids 0, 1 and 8 through action. Service instead calls
    // service(true), which asks the server to load the current suit values.
    components.clear(); mounts.clear(); channels.clear(); modelChoices.clear(); heavyChoices.clear(); energyChoices.clear(); footChoices.clear(); handChoices.clear(); unibeamChoices.clear(); empChoices.clear(); capacityChoices.clear(); button("Construct", 12, 24, 88, 0); button("Components", 106, 24, 88, 1); button("Workshop", 200, 24, 88, 8); addRenderableWidget(new Card("Service", 294, 24, 78, 18, 0xff79b9ca, null, button -> service(true)));
    // The loop copies side into slot so each lambda keeps its own value. The left and right thigh
    // launchers send load codes 35 and 36 and unload codes 37 and 38. Load sits in row y 80 and
    // Unload in row y 102, with the right column 118 pixels further over.
    liveryChoice = addRenderableWidget(new Card("Livery: Standard", 16, 143, 136, 14, 0xff79b9ca, null, button -> nextLivery())); thighLoads.clear(); thighUnloads.clear(); thighTab = addRenderableWidget(new Card("Thigh Grenades", 246, 140, 120, 16, 0xffd27e70, null, button -> weaponAction(34))); for (int side = 0; side < 2; side++) { int slot = side; thighLoads.add(addRenderableWidget(new Card("Load", 194 + side * 118, 80, 54, 16, 0xffd27e70, null, button -> weaponAction(35 + slot)))); thighUnloads.add(addRenderableWidget(new Card("Unload", 194 + side * 118, 102, 54, 16, 0xff79b9ca, null, button -> weaponAction(37 + slot)))); }
    // Knee guns follow the thigh pattern with codes 30 and 31 to load and 32 and 33 to unload.
    // They share the same coordinates, and only the active weapon page shows its own set.
    kneeLoads.clear(); kneeUnloads.clear(); kneeGunTab = addRenderableWidget(new Card("Knee Guns", 215, 126, 80, 16, 0xffd27e70, null, button -> weaponAction(29))); for (int side = 0; side < 2; side++) { int slot = side; kneeLoads.add(addRenderableWidget(new Card("Load", 194 + side * 118, 80, 54, 16, 0xffd27e70, null, button -> weaponAction(30 + slot)))); kneeUnloads.add(addRenderableWidget(new Card("Unload", 194 + side * 118, 102, 54, 16, 0xff79b9ca, null, button -> weaponAction(32 + slot)))); }
    // Four arm-gun slots: slot % 2 chooses the left or right column, and slots 2 and 3 sit in the
    // lower row, which containerTick treats as the shotgun. Load codes are 21 to 24 and unload
    // codes are 25 to 28.
    heavyArmLoads.clear(); heavyArmUnloads.clear(); heavyArmTab = addRenderableWidget(new Card("Arm Guns", 270, 140, 100, 16, 0xffd27e70, null, button -> weaponAction(20))); for (int slot = 0; slot < 4; slot++) { int index = slot; heavyArmLoads.add(addRenderableWidget(new Card("Load", 194 + slot % 2 * 118, 74 + (slot >= 2 ? 42 : 0), 54, 16, 0xffd27e70, null, button -> weaponAction(21 + index)))); } for (int slot = 0; slot < 4; slot++) { int index = slot; heavyArmUnloads.add(addRenderableWidget(new Card("Unload", 194 + slot % 2 * 118, 92 + (slot >= 2 ? 40 : 0), 54, 10, 0xff79b9ca, null, button -> weaponAction(25 + index)))); }
    // A name of up to 32 characters sent with each service request. An empty field is sent as an
    // empty string.
    serviceName = new EditBox(font, leftPos + 208, topPos + 50, 162, 16, t("Suit name")); serviceName.setMaxLength(32); serviceName.setHint(t("Keep existing names")); addRenderableWidget(serviceName);
    // Each hex row gets three sliders right after its field. The responder refreshes that row's
    // sliders only when the text is a valid colour and no slider is writing. Without the updating
    // check, a slider change would feed back into the sliders on every drag.
    for (int row = 0; row < 4; row++) { int slot = row; hex[row] = new EditBox(font, leftPos + 208, topPos + 72 + row * 15, 68, 16, t("#RRGGBB")); hex[row].setMaxLength(7); hex[row].setHint(t("#RRGGBB")); hex[row].setResponder(text -> { if (!updating && color(slot) >= 0) for (int channel = slot * 3; channel < slot * 3 + 3; channel++) ((Channel) channels.get(channel)).refresh(); }); addRenderableWidget(hex[row]); for (int channel = 0; channel < 3; channel++) channels.add(addRenderableWidget(new Channel(row, channel))); }
    // Apply does two jobs: while the bench is busy it sends id 6, the same id as Collect, which
    // finishes a running service; when idle it sends the edited values through service(false).
    repair = addRenderableWidget(new Card("Repair: No", 158, 134, 103, 18, 0xffd7bd7f, null, button -> repairing = !repairing)); canvasTooltip(repair, Tooltip.create(t("Repairs all inserted parts using one Titanium Ingot."))); serviceApply = addRenderableWidget(new Card("Apply", 267, 134, 103, 18, 0xff8fcaa4, null, button -> { if (menu.busy()) action(6); else service(false); }));
    // The build-page name defaults to "Workshop Prototype" and is what Construct sends on page 0.
    // The base-model button sends id 11.
    name = new EditBox(font, leftPos + 16, topPos + 61, 135, 16, t("Suit name")); name.setMaxLength(32); name.setValue("Workshop Prototype"); addRenderableWidget(name); model = button("Base: Mark II", 16, 49, 135, 11);
    // Six standard models in index order from the primitive suit to Mark 6. Each row holds three
    // cards at x 16, 136 and 256, all at y 72, so containerTick shows only the three on the
    // current modelChoicePage.
    for (int index = 0; index < 6; index++) { Identifier id = index == 0 ? AssemblyDefinitions.PRIMITIVE : index == 1 ? AssemblyDefinitions.MARK2 : index == 2 ? AssemblyDefinitions.MARK3 : index == 3 ? AssemblyDefinitions.MARK4 : index == 4 ? AssemblyDefinitions.MARK5 : AssemblyDefinitions.MARK6; modelChoices.add(addRenderableWidget(new Card(SuitModels.name(id), 16 + index % 3 * 120, 72, 114, 27, 0xff79b9ca, "fenvilia:exosuit_chestplate", button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.ModelSelection(menu.containerId, menu.revision(), id))))); }
    // Switching between the standard and heavy lists always returns to the first page.
    heavyFamilyTab = addRenderableWidget(new Card("Heavy Assault Exosuits", 16, 142, 354, 18, 0xff79b9ca, null, button -> { heavyFamily = !heavyFamily; modelChoicePage = 0; }));
    // Each heavy model card sends its own id in a ModelSelection packet.
    for (Identifier id : SuitModels.HEAVY_MODELS) heavyChoices.add(addRenderableWidget(new Card(SuitModels.name(id), 16, 72, 354, 27, 0xff79b9ca, "fenvilia:exosuit_chestplate", button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.ModelSelection(menu.containerId, menu.revision(), id)))));
    // The page buttons clamp to 0 and to (modelChoices.size() - 1) / 3, which is 1 for six models,
    // so there are two pages.
    modelPrevious = addRenderableWidget(new Card("<", 16, 49, 24, 18, 0xff79b9ca, null, button -> modelChoicePage = Math.max(0, modelChoicePage - 1))); modelNext = addRenderableWidget(new Card(">", 348, 49, 24, 18, 0xff79b9ca, null, button -> modelChoicePage = Math.min((modelChoices.size() - 1) / 3, modelChoicePage + 1)));
    // Energy System tiers 1 to 5 stack 19 pixels apart. Each card's icon path comes from
    // EnergySystems.id(tier), and the roman numeral comes from the same array that containerTick
    // uses to relabel them.
    for (int tier = 1; tier <= 5; tier++) { final int selected = tier; energyChoices.add(addRenderableWidget(new Card("Energy System " + new String[]{"I", "II", "III", "IV", "V"}[tier - 1], 16, 50 + (tier - 1) * 19, 140, 17, 0xffb5a4dc, "fenvilia:" + EnergySystems.id(tier).getPath(), button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.EnergySelection(menu.containerId, menu.revision(), selected))))); }
    energyChoices.getLast().setTooltip(Tooltip.create(t("2,200 RF/t reactor-to-suit transfer.")));
    // Eight capacity levels in two columns: level 3 lands at x 16, y 88 and level 4 at x 89, y 88.
    // Each tooltip shows CapacityModules.capacity(level) with Locale.ROOT grouping.
    for (int level = 1; level <= 8; level++) { final int selected = level; Card choice = addRenderableWidget(new Card("Level " + level, 16 + (level - 1) % 2 * 73, 71 + (level - 1) / 2 * 17, 69, 15, 0xff80c2df, null, button -> capacityAction(selected))); canvasTooltip(choice, Tooltip.create(t(String.format(Locale.ROOT, "%,d RF capacity", Integer.valueOf(CapacityModules.capacity(level)))))); capacityChoices.add(choice); }
    // Foot repulsor levels use the same two-column grid as the capacity levels, and each sends its
    // level in a FootSelection packet.
    for (int level = 1; level <= 8; level++) { final int selected = level; footChoices.add(addRenderableWidget(new Card("Level " + level, 16 + (level - 1) % 2 * 73, 71 + (level - 1) / 2 * 17, 69, 15, 0xff80c2df, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.FootSelection(menu.containerId, menu.revision(), selected))))); }
    // Each category tab resends the suit's current tier for that category, which switches pages
    // without changing the chosen level.
    feetTab = addRenderableWidget(new Card("Feet", 16, 49, 34, 18, 0xff80c2df, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.FootSelection(menu.containerId, menu.revision(), menu.footTier())))); handsTab = addRenderableWidget(new Card("Hands", 52, 49, 34, 18, 0xffe0ae74, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.HandSelection(menu.containerId, menu.revision(), menu.handTier())))); unibeamTab = addRenderableWidget(new Card("Chest", 88, 49, 34, 18, 0xffe0ae74, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.UnibeamSelection(menu.containerId, menu.revision(), menu.unibeamTier())))); empTab = addRenderableWidget(new Card("EMP", 124, 49, 34, 18, 0xff91d9ef, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.EmpSelection(menu.containerId, menu.revision(), menu.empTier()))));
    // EMP tiers 1 to 5, stacked 13 pixels apart.
    for (int tier = 1; tier <= 5; tier++) { final int selected = tier; empChoices.add(addRenderableWidget(new Card("EMP " + tier, 16, 71 + (tier - 1) * 13, 140, 12, 0xff91d9ef, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.EmpSelection(menu.containerId, menu.revision(), selected))))); }
    // Hand repulsor levels 1 to 3, stacked 21 pixels apart.
    for (int tier = 1; tier <= 3; tier++) { final int selected = tier; handChoices.add(addRenderableWidget(new Card("Level " + tier, 16, 74 + (tier - 1) * 21, 140, 18, 0xffe0ae74, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.HandSelection(menu.containerId, menu.revision(), selected))))); }
    for (int tier = 1; tier <= 3; tier++) { final int selected = tier; unibeamChoices.add(addRenderableWidget(new Card("Level " + tier, 16, 74 + (tier - 1) * 21, 140, 18, 0xffe0ae74, null, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.UnibeamSelection(menu.containerId, menu.revision(), selected))))); }
    // The first nine component cards come from parallel label and id arrays, so index 0 sends 1,
    // index 2 sends 9, and so on. Their list positions matter, because containerTick's unlock rule
    // names indices 6, 8 and 12. The reactor and energy toggle buttons send ids 3 and 4.
    reactor = button("Include reactor: No", 16, 80, 135, 3); energy = button("Energy system: No", 16, 102, 135, 4); String[] labels = {"Arc Reactor I", "Energy System I", "Flamethrower Module", "Jet Boosts", "Missile Launcher I", "Advanced Constructor", "Dressing Platform", "Reactor Constructor", "Repulsor Modules"}; int[] actions = {1, 2, 9, 10, 14, 15, 12, 3, 13}; for (int index = 0; index < labels.length; index++) components.add(button(labels[index], 16, 48 + index * 17, 145, actions[index]));
    // From here components are appended in a fixed order: index 9 Missile Launcher II, 10
    // Bunker-Buster, 11 Shoulder Guns I, 12 Energy Capasity, and so on up to the six heavy items
    // at 18 to 23.
    components.add(addRenderableWidget(new Card("Missile Launcher II", 16, 147, 145, 10, 0xffd27e70, "fenvilia:missile_launcher_ii", button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.WristSelection(menu.containerId, menu.revision(), 1)))));
    components.add(addRenderableWidget(new Card("Bunker-Buster Launcher", 16, 148, 145, 9, 0xffd27e70, "fenvilia:bunker_buster_launcher", button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.WristSelection(menu.containerId, menu.revision(), 2)))));
    // The wrist reload card sends button id 0x0f (15) through action.
    wristReload = addRenderableWidget(new Card("Load", 311, 146, 62, 12, 0x0f, 0xffd27e70, null));
    components.add(addRenderableWidget(new Card("Shoulder Guns I", 16, 48, 145, 14, 0xffd27e70, "fenvilia:shoulder_guns_i", button -> weaponAction(3))));
    // On the energy service page this sends id 8, the same id as the Workshop tab, to go back.
    // Elsewhere it sends capacity tier 0.
    energyTab = addRenderableWidget(new Card("Energy >", 104, 145, 76, 12, 0xff80c2df, null, button -> { if (menu.energyServicePage()) action(8); else capacityAction(0); }));
    components.add(addRenderableWidget(new Card("Energy Capasity", 16, 48, 145, 14, 0xff80c2df, "fenvilia:energy_capasity_module_i", button -> capacityAction(1))));
    // On any weapon service page this sends id 8 to go back. Otherwise it sends weapon code 0.
    weaponsTab = addRenderableWidget(new Card("Weapons >", 16, 145, 84, 12, 0xffd27e70, null, button -> { if (menu.thighGunServicePage() || menu.kneeGunServicePage() || menu.armGunServicePage() || menu.weaponServicePage() || menu.flareServicePage() || menu.laserServicePage() || menu.grenadeServicePage()) action(8); else weaponAction(0); }));
    // containerTick tells these apart by index: 0 loads standard wrist missiles, 1 loads bunker
    // missiles, and 2 loads the shoulder ammunition.
    weaponLoads.add(addRenderableWidget(new Card("Load missiles", 311, 50, 62, 18, 0xffd27e70, null, button -> weaponAction(4)))); weaponLoads.add(addRenderableWidget(new Card("Load bunker", 311, 73, 62, 18, 0xffd27e70, null, button -> weaponAction(5)))); weaponLoads.add(addRenderableWidget(new Card("Load bullets", 125, 104, 170, 18, 0xffd27e70, null, button -> weaponAction(6))));
    components.add(addRenderableWidget(new Card("Hip Flare Launcher", 16, 48, 145, 14, 0xffd27e70, "fenvilia:flare_launcher", button -> weaponAction(8)))); components.add(button("Dressing Platform II", 16, 48, 145, 4));
    components.add(addRenderableWidget(new Card("Dresser III", 16, 48, 145, 14, 0xff79b9ca, "fenvilia:exosuit_dressing_platform_iii", button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.DresserSelection(menu.containerId, menu.revision(), 3)))));
    // The Flares tab sends code 7 from other weapon pages and code 0 when already on the flare
    // page. Load flares sends 9, Lasers sends 10 and Grenades sends 15.
    flareTab = addRenderableWidget(new Card("Flares", 116, 146, 80, 12, 0xffd27e70, null, button -> weaponAction(menu.flareServicePage() ? 0 : 7))); flareLoad = addRenderableWidget(new Card("Load flares", 125, 104, 170, 18, 0xffd27e70, null, button -> weaponAction(9))); laserTab = addRenderableWidget(new Card("Lasers", 200, 146, 80, 12, 0xffd27e70, null, button -> weaponAction(10))); grenadeTab = addRenderableWidget(new Card("Grenades", 284, 146, 88, 12, 0xffd27e70, null, button -> weaponAction(15)));
    // Only the first pass adds the Grenade Launcher component card (code 16). Both passes add a
    // Load card, sending codes 18 and 19.
    for (int side = 0; side < 2; side++) { final int slot = side; if (side == 0) components.add(addRenderableWidget(new Card("Grenade Launcher", 16, 48, 145, 14, 0xffd27e70, PropulsionGrenades.IDS[0], button -> weaponAction(16)))); grenadeLoads.add(addRenderableWidget(new Card("Load", 125 + side * 130, 112, 110, 16, 0xffd27e70, null, button -> weaponAction(18 + slot)))); }
    // The same pattern as the grenades: one Arm Laser component card (code 11) and Load cards
    // sending codes 13 and 14.
    for (int side = 0; side < 2; side++) { final int slot = side; if (side == 0) components.add(addRenderableWidget(new Card("Arm Laser", 16, 48, 145, 14, 0xffd27e70, ArmLasers.IDS[0], button -> weaponAction(11)))); laserLoads.add(addRenderableWidget(new Card("Load", 125 + side * 130, 112, 110, 16, 0xffd27e70, null, button -> weaponAction(13 + slot)))); }
    // Six heavy components send WristSelection kinds 4 to 9. Indices 4 and 5 take their item id
    // from HeavyArmGuns.id, with true for the shotgun gauntlet.
    for (int index = 0; index < 6; index++) { final int kind = 4 + index; String id = index == 0 ? "fenvilia:heavy_shoulder_missile_launcher" : index == 1 ? "fenvilia:cluster_bunker_buster_launcher" : index == 2 ? "fenvilia:cluster_bunker_buster_missile" : index == 3 ? "fenvilia:heavy_shoulder_minigun" : HeavyArmGuns.id(index == 5); String label = index == 0 ? "Shoulder Missile Launcher" : index == 1 ? "Cluster Bunker Buster" : index == 2 ? "Cluster Missile" : index == 3 ? "Heavy Shoulder Minigun" : index == 4 ? "Machine Gun Gauntlet" : "Shotgun Gauntlet"; components.add(addRenderableWidget(new Card(label, 16, 48, 145, 14, 0xffd27e70, id, button -> ClientPacketDistributor.sendToServer(new AssemblyRequest.WristSelection(menu.containerId, menu.revision(), kind))))); }
    // Both page buttons clamp the page and call containerTick at once, so the new page's cards
    // appear on the next frame instead of after the next tick.
    componentPrevious = addRenderableWidget(new Card("< Back", 16, 142, 68, 16, 0xff79b9ca, null, button -> { componentPage = Math.max(0, componentPage - 1); containerTick(); })); componentNext = addRenderableWidget(new Card("More >", 89, 142, 72, 16, 0xff79b9ca, null, button -> { componentPage = Math.min(componentPages - 1, componentPage + 1); containerTick(); }));
    // Parallel arrays for the six module mounts: labels, the button id each sends, item icons and
    // accent colours.
    String[] assemblyLabels = {"Left Flamethrower", "Right Flamethrower", "Missile Launcher", "Jet Boosts", "Arc Reactor", "Energy System I"}; int[] mountActions = {3, 4, 14, 11, 12, 13}; String[] icons = {"fenvilia:flamethrower_module", "fenvilia:flamethrower_module", "fenvilia:missile_launcher_i", "fenvilia:jet_boosts", "fenvilia:arc_reactor_i", "fenvilia:energy_system_i"}; int[] colors = {0xffd09a65, 0xffd09a65, 0xffd27e70, 0xff80c2df, 0xffead28b, 0xffb5a4dc};
    // Cards from index 3 on get an extra 2 pixels of gap; containerTick later moves most of them.
    for (int index = 0; index < 6; index++) mounts.add(addRenderableWidget(new Card(assemblyLabels[index], 158, 48 + index * 15 + (index >= 3 ? 2 : 0), 212, 14, mountActions[index], colors[index], icons[index])));
    // Mount 6 (Fuel, id 5) and mount 7 (Missiles, id 15) are refuel buttons that containerTick
    // relabels with live counts.
    mounts.add(button("Fuel", 158, 140, 103, 5));
    mounts.add(button("Missiles", 267, 140, 103, 15));
    mounts.get(6).setHeight(13);
    mounts.get(7).setHeight(13);
    // On the build page Construct sends the typed name in an AssemblyRequest. On other pages it
    // sends id 5. The closing containerTick sets visibility and labels before the first frame, so
    // the screen never shows every widget at once.
    make = addRenderableWidget(Button.builder(t("Construct"), button -> { if (menu.page() == 0) ClientPacketDistributor.sendToServer(new AssemblyRequest(menu.containerId, menu.revision(), name.getValue())); else action(5); }).bounds(leftPos + 232, topPos + 122, 64, 18).build()); collect = button("Collect", 300, 122, 72, 6); cancel = button("Cancel", 300, 49, 72, 7); containerTick();
  }

  /**
   * Four reactor tiers sending ids 1, 2, 9 and 10, with icon paths built from roman-numeral
   * suffixes. Fabricate sends id 5, like make on the normal screen.
   */
  private void initReactors() {
    String[] labels = {"Arc Reactor I", "Arc Reactor II", "Arc Reactor III", "Arc Reactor IV"}; int[] actions = {1, 2, 9, 10}; int[] colors = {0xffd7a06d, 0xff9db9ce, 0xffcad7df, 0xff8de8e5};
    for (int index = 0; index < labels.length; index++) addRenderableWidget(new Card(labels[index], 16, 66 + index * 21, 140, 18, actions[index], colors[index], "fenvilia:arc_reactor_" + (index == 0 ? "i" : index == 1 ? "ii" : index == 2 ? "iii" : "iv")));
    make = addRenderableWidget(new Card("Fabricate", 232, 122, 140, 18, 5, 0xff8fcaa4, null));
  }

  /**
   * The first part slot holding suit data decides the answer: a second plate colour exists when
   * that part reports more than one paint channel. With no data in any slot the answer is false.
   */
  private boolean secondaryPaint() { for (int slot = 0; slot < 4; slot++) { SuitParts.Data data = menu.part(slot).get(SuitParts.DATA.get()); if (data != null) return SuitParts.paintChannels(data) > 1; } return false; }

  /**
   * Heavy suits get a third plate colour only for a livery other than standard. Other suits need a
   * first data part with more than two paint channels.
   */
  private boolean tertiaryPaint() { if (heavyAppearance()) return !selectedLivery.equals("standard"); for (int slot = 0; slot < 4; slot++) { SuitParts.Data data = menu.part(slot).get(SuitParts.DATA.get()); if (data != null) return SuitParts.paintChannels(data) > 2; } return false; }

  /**
   * Removes '#' and accepts exactly six hex digits. "#1A2B3C" gives 1715004, while a blank or
   * partial value gives -1. Callers treat -1 as invalid, or clamp it to black with Math.max.
   */
  private int color(int row) { String value = hex[row].getValue().replace("#", ""); return value.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(value, 16) : -1; }

  /**
   * With loadCurrent, repair is switched off and only the name is sent, with -1 colours, no extra
   * colours and no livery, for the server to fill in. Otherwise it sends colour rows 0 and 3, then
   * row 1 when a second colour exists, plus row 2 when a third also exists. The livery is sent
   * only for heavy suits.
   */
  private void service(boolean loadCurrent) { if (loadCurrent) repairing = false; ClientPacketDistributor.sendToServer(new AssemblyRequest.ServiceRequest(menu.containerId, menu.revision(), loadCurrent, serviceName == null ? "" : serviceName.getValue(), loadCurrent ? -1 : color(0), loadCurrent ? -1 : color(3), repairing, loadCurrent ? List.of() : secondaryPaint() ? tertiaryPaint() ? List.of(color(1), color(2)) : List.of(color(1)) : List.of(), loadCurrent ? "" : heavyAppearance() ? selectedLivery : "")); }

  /**
   * While any visible text field has focus, every key except Escape goes to that field, so typing
   * letters cannot trigger screen shortcuts such as closing the inventory. The service fields are
   * checked before the build-page name field.
   */
  @Override public boolean keyPressed(KeyEvent event) { for (EditBox field : new EditBox[] {serviceName, hex[0], hex[1], hex[2], hex[3]}) if (field != null && field.visible && field.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) return field.keyPressed(event) || false; if (name != null && name.visible && name.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) return name.keyPressed(event) || false; return super.keyPressed(event); }

  /**
   * Runs every client tick and after the component page buttons. It is the single place that maps
   * menu state onto widget visibility, clickability and labels. Rules that appear later override
   * earlier ones for the same widget.
   */
  @Override protected void containerTick() { super.containerTick();
    // A reactor-only bench has just the Fabricate card, which works only while the bench is idle.
    if (menu.reactorOnly()) { make.active = !menu.busy(); return; }
    // The three heavy weapon tabs appear only on a heavy workshop while a weapon page is open, and
    // each is disabled on its own page. Thigh launchers are checked on part slot 2. Unload needs
    // Load to be usable and at least one grenade on that side.
    if (!menu.reactorOnly()) { boolean thighPage = menu.thighGunServicePage(); thighTab.visible = menu.heavyWorkshop() && (thighPage || menu.kneeGunServicePage() || menu.armGunServicePage() || menu.weaponServicePage()); thighTab.active = !menu.busy(); thighTab.setMessage(t("Grenade Launchers")); thighTab.active = !thighPage && !menu.busy(); thighTab.setPosition(leftPos + 284, topPos + 146); thighTab.setWidth(88); thighTab.setHeight(12); for (int side = 0; side < 2; side++) { Button load = thighLoads.get(side); load.visible = thighPage; load.active = thighPage && !menu.busy() && !menu.servicing() && HeavyThighGrenades.installed(menu.part(2), side); Button unload = thighUnloads.get(side); unload.visible = thighPage; unload.active = load.active && HeavyThighGrenades.count(menu.part(2), side) > 0; }
          // Knee guns follow the thigh rules on part slot 2 and share the thigh tab's visibility.
          boolean kneePage = menu.kneeGunServicePage(); kneeGunTab.visible = thighTab.visible; kneeGunTab.active = !menu.busy(); kneeGunTab.setMessage(t("Knee Guns")); kneeGunTab.active = !kneePage && !menu.busy(); kneeGunTab.setPosition(leftPos + 200, topPos + 146); kneeGunTab.setWidth(80); kneeGunTab.setHeight(12); for (int side = 0; side < 2; side++) { Button load = kneeLoads.get(side); load.visible = kneePage; load.active = kneePage && !menu.busy() && !menu.servicing() && HeavyKneeGuns.installed(menu.part(2), side); Button unload = kneeUnloads.get(side); unload.visible = kneePage; unload.active = load.active && HeavyKneeGuns.count(menu.part(2), side) > 0; }
          // Arm guns are read from part slot 1, with slots 2 and 3 passed as the shotgun and slot
          // % 2 as the side. For example, slot 3 checks the right-hand shotgun.
          boolean armPage = menu.armGunServicePage(); heavyArmTab.visible = thighTab.visible; heavyArmTab.active = !menu.busy(); heavyArmTab.setMessage(t("Arm Guns")); heavyArmTab.active = !armPage && !menu.busy(); heavyArmTab.setPosition(leftPos + 116, topPos + 146); heavyArmTab.setWidth(80); heavyArmTab.setHeight(12); for (int slot = 0; slot < 4; slot++) { Button load = heavyArmLoads.get(slot); load.visible = armPage; load.active = armPage && !menu.busy() && !menu.servicing() && HeavyArmGuns.installed(menu.part(1), slot >= 2, slot % 2); Button unload = heavyArmUnloads.get(slot); unload.visible = armPage; unload.active = load.active && HeavyArmGuns.count(menu.part(1), slot >= 2, slot % 2) > 0; } }
    // Grenade and laser tabs appear only on a non-heavy workshop while another standard weapon
    // page is open. They work only when part slot 1 is a Mark 6 suit.
    boolean grenadePage = menu.grenadeServicePage(); grenadeTab.visible = !menu.heavyWorkshop() && (menu.weaponServicePage() || menu.flareServicePage() || menu.laserServicePage()); grenadeTab.active = SuitModels.mark6(menu.part(1)) && !menu.busy(); for (Button button : grenadeLoads) { button.visible = grenadePage; button.active = SuitModels.mark6(menu.part(1)) && !menu.busy() && !menu.servicing(); }
    // Laser Load buttons, unlike the grenade ones, stay usable during a service.
    boolean laserPage = menu.laserServicePage(); laserTab.visible = !menu.heavyWorkshop() && (menu.weaponServicePage() || menu.flareServicePage() || menu.grenadeServicePage()); laserTab.active = SuitModels.mark6(menu.part(1)) && !menu.busy(); for (Button button : laserLoads) { button.visible = laserPage; button.active = SuitModels.mark6(menu.part(1)) && !menu.busy(); } flareTab.setWidth(80);
    // Capacity levels show on page 24. The current level is marked with "> ", so tier 2 shows ">
    // Level 2" and the others stay plain.
    boolean capacityPage = menu.page() == 24; boolean energyService = menu.energyServicePage(); energyTab.visible = menu.page() == 3 || energyService; energyTab.setMessage(t(energyService ? "< Systems" : "Energy >")); for (int index = 0; index < capacityChoices.size(); index++) { Button choice = capacityChoices.get(index); choice.visible = capacityPage; choice.active = !menu.busy(); choice.setMessage(t((menu.capacityTier() == index + 1 ? "> " : "") + "Level " + (index + 1))); }
    // The wrist launcher flag covers pages 16 to 19, 21, 28, 29, 31, 32, 34 to 37, 39 and 40; any
    // of these suppresses the component list below. The flare tooltip names the first missing
    // requirement: leggings in slot 2, then an installed launcher, then the loading hint.
    boolean servicePage = menu.page() == 7; boolean assemblyPage = menu.page() == 3; boolean buildPage = menu.page() == 0; boolean modelPickerPage = menu.modelPage(); boolean energySelectionPage = menu.page() == 2; boolean foot = menu.page() == 12, hand = menu.page() == 13, chest = menu.page() == 14, emp = menu.page() == 15; boolean wristLauncherPage = menu.page() == 39 || menu.page() == 40 || (menu.page() >= 34 && menu.page() <= 37) || menu.page() == 28 || menu.page() == 29 || menu.page() == 31 || menu.page() == 32 || (menu.page() >= 16 && menu.page() <= 19) || menu.page() == 21; boolean weaponPage = menu.thighGunServicePage() || menu.kneeGunServicePage() || menu.armGunServicePage() || menu.weaponServicePage() || menu.flareServicePage() || menu.laserServicePage() || menu.grenadeServicePage(); flareTab.visible = !menu.heavyWorkshop() && weaponPage && !menu.flareServicePage() && !menu.thighGunServicePage() && !menu.kneeGunServicePage() && !menu.armGunServicePage(); flareTab.setMessage(t("Flares")); flareLoad.visible = menu.flareServicePage(); flareLoad.active = !menu.busy() && !menu.servicing() && FlareSystems.count(menu.part(2)) < 16; flareLoad.setTooltip(Tooltip.create(t(menu.part(2).isEmpty() ? "Place Mark II / III Leggings in the left slot first." : !FlareSystems.installed(menu.part(2)) ? "Insert a Hip Flare Launcher in the leggings module socket first." : "Load Flare cartridges from your inventory. Capacity: 16.")));
    // Load missiles and Load bunker need the matching launcher with room below its capacity. The
    // third card loads the heavy minigun up to 800 on heavy suits, or otherwise Shoulder Guns when
    // the magazine is below 8 or the reserve below 64.
    weaponsTab.visible = weaponPage || assemblyPage && menu.advanced() && !SuitModels.mark5(menu.part(1)); weaponsTab.setMessage(t(weaponPage ? "< Systems" : "Weapons >")); for (int index = 0; index < weaponLoads.size(); index++) { Button load = weaponLoads.get(index); load.visible = menu.weaponServicePage(); load.active = !menu.busy() && !menu.servicing() && (index == 0 ? WristMissiles.installed(menu.part(1)) && WristMissiles.count(menu.part(1)) < WristMissiles.capacity(menu.part(1), false) : index == 1 ? WristMissiles.installed(menu.part(1), true) && WristMissiles.count(menu.part(1), true) < WristMissiles.capacity(menu.part(1), true) : SuitModels.heavy(menu.part(1)) ? HeavyMinigun.installed(menu.part(1)) && HeavyMinigun.count(menu.part(1)) < 800 : ShoulderGuns.installed(menu.part(1)) && (ShoulderGuns.count(menu.part(1)) < 8 || ShoulderGuns.reserve(menu.part(1)) < 64)); }
    // The four category tabs share one visibility flag, and only the current category's tab is
    // disabled. Each tier list marks the suit's current tier with "> ".
    wristReload.visible = assemblyPage && menu.mark2Workshop() && !SuitModels.mark5(menu.part(1)); wristReload.active = !menu.busy() && (WristMissiles.installed(menu.part(1)) && WristMissiles.count(menu.part(1)) < WristMissiles.capacity(menu.part(1), false) || WristMissiles.installed(menu.part(1), true) && WristMissiles.count(menu.part(1), true) < WristMissiles.capacity(menu.part(1), true)); for (int index = 0; index < empChoices.size(); index++) { Button choice = empChoices.get(index); choice.visible = emp; choice.active = !menu.busy(); choice.setMessage(t((menu.empTier() == index + 1 ? "> " : "") + "EMP " + (index + 1))); } empTab.active = !emp; feetTab.visible = handsTab.visible = unibeamTab.visible = empTab.visible = foot || hand || chest || emp; feetTab.active = !foot; handsTab.active = !hand; unibeamTab.active = !chest; for (int index = 0; index < unibeamChoices.size(); index++) { Button choice = unibeamChoices.get(index); choice.visible = chest; choice.active = !menu.busy(); choice.setMessage(t((menu.unibeamTier() == index + 1 ? "> " : "") + "Level " + (index + 1))); } for (int index = 0; index < handChoices.size(); index++) { Button choice = handChoices.get(index); choice.visible = hand; choice.active = !menu.busy(); choice.setMessage(t((menu.handTier() == index + 1 ? "> " : "") + "Level " + (index + 1))); } for (int index = 0; index < footChoices.size(); index++) { Button choice = footChoices.get(index); choice.visible = foot; choice.active = !menu.busy(); choice.setMessage(t((menu.footTier() == index + 1 ? "> " : "") + "Level " + (index + 1))); }
    // On the tick the model picker opens, the heavy list is chosen to match the current model, and
    // Mark 4 to Mark 6 open on page 1, where indices 3 to 5 live. The primitive card is always
    // selectable, while the other standard and heavy models need an advanced bench.
    for (int index = 0; index < energyChoices.size(); index++) { Button choice = energyChoices.get(index); choice.visible = energySelectionPage; choice.active = !menu.busy(); choice.setMessage(t((menu.energyTier() == index + 1 ? "> " : "") + "Energy System " + new String[]{"I", "II", "III", "IV", "V"}[index])); } if (modelPickerPage && !modelPickerWasOpen) { heavyFamily = SuitModels.heavy(menu.model()); modelChoicePage = menu.model().equals(AssemblyDefinitions.MARK4) || menu.model().equals(AssemblyDefinitions.MARK5) || menu.model().equals(AssemblyDefinitions.MARK6) ? 1 : 0; } modelPickerWasOpen = modelPickerPage; heavyFamilyTab.visible = modelPickerPage; heavyFamilyTab.setMessage(t(heavyFamily ? "< Exosuits" : "Heavy Assault Exosuits")); for (Button choice : heavyChoices) { choice.visible = modelPickerPage && heavyFamily; choice.active = menu.advanced() && !menu.busy(); } modelPrevious.visible = modelNext.visible = modelPickerPage && !heavyFamily; modelPrevious.active = modelPickerPage && modelChoicePage > 0; modelNext.active = modelPickerPage && modelChoicePage < (modelChoices.size() - 1) / 3; for (int index = 0; index < modelChoices.size(); index++) { Button choice = modelChoices.get(index); choice.visible = modelPickerPage && !heavyFamily && index / 3 == modelChoicePage; choice.active = !menu.busy() && (index == 0 || menu.advanced()); }
    // Hex rows 1 and 2 and their sliders show only when the suit has those paint channels. Apply
    // needs the bench idle, or a service whose timer has reached zero, and every visible field
    // blank or valid. Remaining time is rounded up to whole seconds at 20 ticks each, so 21 gives
    // "2s".
    liveryChoice.visible = servicePage && heavyAppearance(); liveryChoice.active = !menu.busy(); liveryChoice.setMessage(t("Livery: " + Character.toUpperCase(selectedLivery.charAt(0)) + selectedLivery.substring(1))); serviceName.visible = servicePage; serviceName.active = !menu.busy(); for (int row = 0; row < hex.length; row++) { EditBox field = hex[row]; field.visible = servicePage && (row != 1 || secondaryPaint()) && (row != 2 || tertiaryPaint()); field.active = !menu.busy(); } for (int index = 0; index < channels.size(); index++) { AbstractSliderButton channel = channels.get(index); channel.visible = servicePage && (index / 3 != 1 || secondaryPaint()) && (index / 3 != 2 || tertiaryPaint()); channel.active = !menu.busy(); } serviceApply.visible = repair.visible = servicePage; serviceApply.active = (!menu.busy() || menu.servicing() && menu.remaining() == 0) && (hex[0].getValue().isBlank() || color(0) >= 0) && (!secondaryPaint() || hex[1].getValue().isBlank() || color(1) >= 0) && (!tertiaryPaint() || hex[2].getValue().isBlank() || color(2) >= 0) && (hex[3].getValue().isBlank() || color(3) >= 0); serviceApply.setMessage(t(menu.busy() ? menu.servicing() ? menu.remaining() > 0 ? "Repair: " + ((menu.remaining() + 19) / 20) + "s" : "Finish repair" : "Bench busy" : "Apply changes")); repair.visible = servicePage && !menu.busy(); repair.setMessage(t("Repair: " + (repairing ? "Yes" : "No"))); repair.setTooltip(Tooltip.create(t(minecraft.player != null && minecraft.player.isCreative() ? "Repairs all inserted parts." : "Repairs all inserted parts using one Titanium Ingot.")));
    // On the first service tick the fields load from the first part slot with data: livery, name,
    // main colour, light, and rows 1 and 2 when present, falling back to the last stored colour if
    // the list is shorter. serviceLoaded then keeps user edits from being overwritten.
    if (servicePage && !serviceLoaded) for (int slot = 0; slot < 4; slot++) { SuitParts.Data data = menu.part(slot).get(SuitParts.DATA.get()); if (data != null) { selectedLivery = data.livery(); serviceName.setValue(data.name()); hex[0].setValue(String.format("#%06X", data.colors().getFirst())); hex[1].setValue(secondaryPaint() ? String.format("#%06X", data.colors().get(Math.min(1, data.colors().size() - 1))) : ""); hex[2].setValue(tertiaryPaint() ? String.format("#%06X", data.colors().get(Math.min(2, data.colors().size() - 1))) : ""); hex[3].setValue(String.format("#%06X", data.light())); serviceLoaded = true; break; } }
    // Leaving page 7 clears the flag, so the next visit reloads from the parts.
    if (!servicePage) serviceLoaded = false;
    // For heavy models the name field is hidden and forced to "Heavy Assault Exosuit Mark I" on
    // every build-page tick, and Construct sends that name. The reactor and energy toggles stay
    // hidden while their labels still follow the menu.
    model.visible = buildPage; model.active = !menu.busy(); model.setMessage(t("Base: " + SuitModels.name(menu.model()))); name.setY(topPos + 71); reactor.setY(topPos + (menu.advanced() ? 92 : 80)); energy.setY(topPos + (menu.advanced() ? 112 : 102)); reactor.setHeight(menu.advanced() ? 16 : 18); energy.setHeight(menu.advanced() ? 16 : 18); name.visible = buildPage && !SuitModels.heavy(menu.model()); name.active = !menu.busy() && !SuitModels.heavy(menu.model()); if (buildPage && SuitModels.heavy(menu.model())) name.setValue("Heavy Assault Exosuit Mark I"); reactor.visible = false; energy.visible = false; energy.setY(topPos + 94); reactor.active = energy.active = !menu.busy(); reactor.setMessage(t("Include reactor: " + (menu.reactor() ? "Yes" : "No"))); energy.setMessage(t("Energy system: " + (menu.energy() ? "Yes" : "No")));
    // The component list shows only when no other page flag is set. Without an advanced bench,
    // indices 0 to 5, 7 and 12 are unlocked: eight cards, so (8 + 5) / 6 gives 2 pages. Locked
    // cards get position -1, are never shown, and Math.max keeps their y valid.
    boolean componentListPage = !capacityPage && !energyService && !buildPage && !assemblyPage && !weaponPage && !servicePage && !modelPickerPage && !energySelectionPage && !foot && !hand && !chest && !emp && !wristLauncherPage; int visibleComponents = 0; for (int index = 0; index < components.size(); index++) { boolean unlocked = index != 6 && index != 8 && index < 9 || index == 12 || menu.advanced(); if (unlocked) visibleComponents++; } componentPages = Math.max(1, (visibleComponents + 5) / 6); componentPage = Math.clamp(componentPage, 0, componentPages - 1); int visibleIndex = 0; for (int index = 0; index < components.size(); index++) { Button component = components.get(index); boolean unlocked = index != 6 && index != 8 && index < 9 || index == 12 || menu.advanced(); int position = unlocked ? visibleIndex++ : -1; component.visible = componentListPage && unlocked && position / 6 == componentPage; component.active = !menu.busy(); component.setY(topPos + 48 + Math.max(0, position % 6) * 15); component.setHeight(14); } componentPrevious.visible = componentNext.visible = componentListPage; componentPrevious.active = componentPage > 0; componentNext.active = (componentPage + 1) * 6 < visibleIndex;
    // Mounts 4 and 5 never show, and mark 2 workshops hide every mount. Jets check part slot 3 and
    // the rest check slot 1. Shown mounts form two columns: index 7 maps to pair 5, giving x 246,
    // y 130. Module labels switch between Install and Remove using the matching installed bit.
    int[] moduleBits = {1, 2, 32, 4, 8, 16}; String[] moduleNames = {"Left flame", "Right flame", "Missile", "Jets", "Arc Reactor", "Energy System I"}; for (int index = 0; index < mounts.size(); index++) { Button mount = mounts.get(index); mount.visible = assemblyPage && index != 4 && index != 5 && !menu.mark2Workshop(); mount.active = (index >= 6 || menu.canModifyModules()) && !menu.busy() && !menu.part(index == 3 ? 3 : 1).isEmpty() && ExosuitStand.valid(menu.part(index == 3 ? 3 : 1), index == 3 ? 3 : 1); if (index == 0 || index == 1 || index == 2 || index == 3 || index == 6 || index == 7) { int pair = index < 4 ? index : index - 2; mount.setPosition(leftPos + 116 + pair % 2 * 130, topPos + 100 + pair / 2 * 15); mount.setWidth(127); mount.setHeight(13); } if (index < 6) mount.setMessage(t((menu.installed(moduleBits[index]) ? "Remove " : "Install ") + moduleNames[index])); else mount.setMessage(t(index == 6 ? "Fuel " + menu.fuelPercent() + "% +" : "Missiles " + menu.missileCount() + "/2 +")); }
    // On the service page Cancel moves into the left half of the Apply row and shows only while
    // busy. Collect works only once a busy job's timer has reached zero.
    make.visible = collect.visible = !energyService && !assemblyPage && !weaponPage && !servicePage && !modelPickerPage; cancel.visible = servicePage ? menu.busy() : !energyService && !assemblyPage && !weaponPage && !modelPickerPage; cancel.setPosition(leftPos + (servicePage ? 158 : 300), topPos + (servicePage ? 134 : 49)); cancel.setWidth(servicePage ? 103 : 72); make.active = !menu.busy(); make.setMessage(t(buildPage ? SuitModels.heavy(menu.model()) ? "Convert" : "Construct" : "Fabricate")); collect.active = menu.busy() && menu.remaining() == 0; cancel.active = menu.busy();
  }

  /**
   * Draws the canvas body, a 19-pixel title bar and the inner panel, all in screen coordinates
   * from leftPos and topPos.
   */
  @Override protected void extractCanvasBackground(GuiGraphicsExtractor graphics) { graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xff192128); graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 19, 0xff39444c); graphics.fill(leftPos + 8, topPos + 46, leftPos + 378, topPos + 159, 0xff10191e);
    // The weapon page gets a main ammo panel and a smaller missile panel.
    if (menu.weaponServicePage()) { graphics.fill(leftPos + 116, topPos + 50, leftPos + 306, topPos + 145, 0xff202c33); graphics.fill(leftPos + 311, topPos + 98, leftPos + 373, topPos + 145, 0xff202c33); }
    // Three socket panels 65 pixels apart on the energy page, each with a lighter top edge.
    if (menu.energyServicePage()) for (int slot = 0; slot < 3; slot++) { int px = leftPos + 181 + slot * 65; graphics.fill(px, topPos + 50, px + 62, topPos + 95, 0xff202c33); graphics.fill(px, topPos + 50, px + 62, topPos + 51, 0xff4a6672); }
    // Page 3 draws up to eight socket panels, four per row. A mark 2 workshop shows all eight.
    // Otherwise only the first three show, and the first only when part slot 0 is a valid rig
    // part.
    if (menu.page() == 3) for (int slot = 0; slot < 8; slot++) if (menu.mark2Workshop() || slot < 3 && (slot != 0 || SuitModels.validRigPart(menu.part(0), 0))) { int px = leftPos + 116 + slot % 4 * 65; int py = topPos + (slot < 4 ? 50 : 100); graphics.fill(px, py, px + 62, py + 45, 0xff202c33); graphics.fill(px, py, px + 62, py + 1, 0xff4a6672); }
    // Each active slot gets a one-pixel border around its 16 by 16 well.
    for (Slot slot : menu.slots) if (slot.isActive()) { int px = leftPos + slot.x, py = topPos + slot.y; graphics.fill(px - 1, py - 1, px + 17, py + 17, 0xff68737a); graphics.fill(px, py, px + 16, py + 16, 0xff2b343b); } }

  /**
   * A socket card: a coloured title at the top and a grey value 35 pixels down. Alpha is added to
   * the colour here, so callers pass plain RGB.
   */
  private void moduleCard(GuiGraphicsExtractor graphics, int x, int y, String title, String value, int color) { graphics.text(font, t(title), x + 4, y + 4, 0xff000000 | color); graphics.text(font, t(value), x + 4, y + 35, 0xffa8bdca); }

  /**
   * The feedback text shows as a tooltip when hovered in the bottom strip. The wrap width is
   * screen width minus 24, clamped to 80 to 240, so a width of 200 wraps at 176.
   */
  @Override protected void extractCanvasTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) { if (!menu.feedback().isEmpty() && mouseX >= leftPos + 10 && mouseX < leftPos + 376 && mouseY >= topPos + 248 && mouseY < topPos + 260) graphics.setTooltipForNextFrame(font, font.split(t(menu.feedback()), Math.max(80, Math.min(240, width - 24))), x, y); }

  /**
   * Tier 0 is shown as "Empty"; any other value is shown as "Level n".
   */
  private static String level(int level) { return level == 0 ? "Empty" : "Level " + level; }

  /**
   * The AI chip card follows the same rig-part rule as the background sockets. The EMP, feet,
   * hands, unibeam and missile readouts show only on mark 2 workshops, and missiles also need a
   * chest that is not a Mark 5.
   */
  private void workshopLabels(GuiGraphicsExtractor graphics) { boolean mark2 = menu.mark2Workshop(); if (mark2 || SuitModels.validRigPart(menu.part(0), 0)) moduleCard(graphics, 116, 50, "AI chip", menu.aiSocket.getItem(0).isEmpty() ? "Empty" : "Fitted", 0x91d9ef); moduleCard(graphics, 181, 50, "Reactor", menu.reactorSocket.getItem(0).isEmpty() ? "Empty" : "Fitted", 0xead28b); moduleCard(graphics, 246, 50, "Power", menu.energySocket.getItem(0).isEmpty() ? "Empty" : EnergySystems.output(menu.energySocket.getItem(0)) + " RF/t", 0xb5a4dc); if (mark2) { moduleCard(graphics, 311, 50, "EMP", level(EmpDefenses.tier(menu.part(1))), 0x91d9ef); moduleCard(graphics, 116, 100, "Feet", level(FootRepulsors.tier(menu.part(3))), 0x80c2df); moduleCard(graphics, 181, 100, "Hands", level(HandRepulsors.tier(menu.part(1))), 0xe0ae74); moduleCard(graphics, 246, 100, "Unibeam", level(Unibeams.tier(menu.part(1))), 0xe0ae74); if (!SuitModels.mark5(menu.part(1))) { graphics.text(font, t("Missiles"), 315, 104, 0xffd27e70); graphics.text(font, t(WristMissiles.count(menu.part(1)) + "/" + WristMissiles.capacity(menu.part(1), false)), 321, 135, 0xffa8bdca); graphics.text(font, t(WristMissiles.count(menu.part(1), true) + "/" + WristMissiles.capacity(menu.part(1), true)), 349, 135, 0xffa8bdca); } } }

  /**
   * Shows at most three wrapped lines of a translated model description, each up to 110 pixels
   * wide.
   */
  private void modelInfo(GuiGraphicsExtractor graphics, String key, int x) { int y = 104, row = 0; for (FormattedCharSequence line : font.split(Component.translatable(key), 110)) { if (row++ == 3) break; graphics.text(font, line, x, y, 0xffa8bdca); y += 10; } }

  /**
   * Heavy weapon counters read the same parts as their buttons. Thigh shows out of 3, knee out of
   * 32, and arm guns out of HeavyArmGuns.capacity. The model picker shows page x of (size + 2) / 3
   * and gives card index i the key for mark i + 1, so index 4 uses mark5.
   */
  @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { if (menu.thighGunServicePage()) { graphics.text(font, t("Left Thigh"), 160, 58, 0xffd27e70); graphics.text(font, t("Right Thigh"), 278, 58, 0xffd27e70); for (int side = 0; side < 2; side++) graphics.text(font, t(HeavyThighGrenades.count(menu.part(2), side) + " / 3"), 160 + side * 118, 104, 0xffa8bdca); } if (menu.kneeGunServicePage()) { graphics.text(font, t("Left Knee"), 160, 58, 0xffd27e70); graphics.text(font, t("Right Knee"), 278, 58, 0xffd27e70); for (int side = 0; side < 2; side++) graphics.text(font, t(HeavyKneeGuns.count(menu.part(2), side) + " / 32"), 150 + side * 118, 104, 0xffa8bdca); } if (menu.armGunServicePage()) { graphics.text(font, t("MG"), 116, 78, 0xffa8bdca); graphics.text(font, t("SG"), 116, 120, 0xffa8bdca); graphics.text(font, t("Left Arm"), 160, 56, 0xffd27e70); graphics.text(font, t("Right Arm"), 278, 56, 0xffd27e70); for (int slot = 0; slot < 4; slot++) { boolean shotgun = slot >= 2; graphics.text(font, t(HeavyArmGuns.count(menu.part(1), shotgun, slot % 2) + "/" + HeavyArmGuns.capacity(shotgun)), 150 + slot % 2 * 118, 96 + (shotgun ? 42 : 0), 0xffa8bdca); } } if (!menu.reactorOnly()) if (componentNext != null && componentNext.visible) graphics.text(font, t("Page " + (componentPage + 1) + " / " + componentPages), 166, 142, 0xffa8bdca); graphics.text(font, title, 10, 6, 0xffe6ebee); if (menu.reactorOnly()) { graphics.text(font, t("Select reactor"), 16, 50, 0xffc9d0d4); graphics.text(font, t(minecraft.player != null && minecraft.player.isCreative() ? "Creative: free" : "Materials"), 166, 57, 0xffc9d0d4); graphics.text(font, t("Result"), 282, 78, 0xffc9d0d4); } else if (menu.modelPage()) { graphics.text(font, t(heavyFamily ? "Heavy Assault Exosuits" : "Select base model"), 48, 54, 0xffc9d0d4); if (!heavyFamily) { graphics.text(font, t((modelChoicePage + 1) + " / " + ((modelChoices.size() + 2) / 3)), 310, 54, 0xffa8bdca); for (int index = modelChoicePage * 3; index < Math.min(modelChoices.size(), modelChoicePage * 3 + 3); index++) modelInfo(graphics, "exosuit.fenvilia.mark" + (index + 1) + ".technology", 16 + index % 3 * 120); } }
    else if (menu.servicePage()) { String[] servicePartNames = Mark5Suitcase.is(menu.getSlot(13).getItem()) ? new String[]{"Suitcase", "", "", ""} : new String[]{"Helmet", "Chestplate", "Leggings", "Boots"}; for (int index = 0; index < 4; index++) graphics.text(font, t(servicePartNames[index]), 49, 64 + index * 22, 0xffc9d0d4);
    // The energy page shows reactor, transfer and capacity sockets plus the chest's total
    // capacity, with the same Locale.ROOT grouping as the capacity tooltips.
    graphics.text(font, t("Suit parts"), 16, 50, 0xffc9d0d4); if (menu.page() == 3) workshopLabels(graphics); if (menu.energyServicePage()) { moduleCard(graphics, 181, 50, "Reactor", menu.reactorSocket.getItem(0).isEmpty() ? "Empty" : "Fitted", 0xead28b); moduleCard(graphics, 246, 50, "Transfer", menu.energySocket.getItem(0).isEmpty() ? "Empty" : EnergySystems.output(menu.energySocket.getItem(0)) + " RF/t", 0xb5a4dc); moduleCard(graphics, 311, 50, "Capacity", level(CapacityModules.level(menu.capacitySocket.getItem(0))), 0x80c2df); graphics.text(font, t(String.format(Locale.ROOT, "Suit capacity: %,d RF", Integer.valueOf(SuitEnergy.capacity(menu.part(1))))), 116, 104, 0xffa8bdca); graphics.text(font, t("Smaller capacity discards excess RF."), 116, 130, 0xffcdb77d); }
    // Grenade launchers hold 8 per side, and the left and right readouts are at part slot 1
    // indices 0 and 1.
    if (menu.grenadeServicePage()) { graphics.text(font, t("Left Launcher"), 125, 58, 0xffd27e70); graphics.text(font, t("Right Launcher"), 255, 58, 0xffd27e70); graphics.text(font, t(PropulsionGrenades.count(menu.part(1), 0) + " / 8"), 155, 101, 0xffa8bdca); graphics.text(font, t(PropulsionGrenades.count(menu.part(1), 1) + " / 8"), 285, 101, 0xffa8bdca); } if (menu.laserServicePage()) { graphics.text(font, t("Left Arm Laser"), 125, 58, 0xffd27e70); graphics.text(font, t("Right Arm Laser"), 255, 58, 0xffd27e70); graphics.text(font, t(ArmLasers.count(menu.part(1), 0) + " / 1"), 155, 101, 0xffa8bdca); graphics.text(font, t(ArmLasers.count(menu.part(1), 1) + " / 1"), 285, 101, 0xffa8bdca); }
    // The shoulder readout follows the chest: heavy suits show minigun rounds out of 800, others
    // show magazine out of 8 and reserve out of 64. Missile counts appear in both cases.
    if (menu.weaponServicePage()) { if (SuitModels.heavy(menu.part(1))) { graphics.text(font, t("Shoulder Minigun"), 120, 54, 0xffd27e70); graphics.text(font, t(HeavyMinigun.count(menu.part(1)) + " / 800"), 120, 88, 0xffa8bdca); } else { graphics.text(font, t("Shoulder Guns I"), 120, 54, 0xffd27e70); graphics.text(font, t(ShoulderGuns.count(menu.part(1)) + "/8 | Reserve " + ShoulderGuns.reserve(menu.part(1)) + "/64"), 120, 88, 0xffa8bdca); } graphics.text(font, t("Missiles"), 315, 102, 0xffd27e70); graphics.text(font, t(WristMissiles.count(menu.part(1)) + "/" + WristMissiles.capacity(menu.part(1), false)), 321, 135, 0xffa8bdca); graphics.text(font, t(WristMissiles.count(menu.part(1), true) + "/" + WristMissiles.capacity(menu.part(1), true)), 349, 135, 0xffa8bdca); } if (menu.flareServicePage()) { graphics.text(font, t("Hip Flare Launcher"), 120, 54, 0xffd27e70); graphics.text(font, t(FlareSystems.count(menu.part(2)) + " / 16 flares"), 120, 88, 0xffa8bdca); }
    // Name and colour labels follow the same row visibility as the hex fields. Each swatch uses
    // Math.max(0, color), so a blank or invalid value draws black.
    if (menu.page() == 7) { graphics.text(font, t("Name"), 158, 54, 0xffc9d0d4); for (int row = 0; row < 4; row++) if ((row != 1 || secondaryPaint()) && (row != 2 || tertiaryPaint())) { graphics.text(font, t(row == 3 ? "Light" : row == 0 && !secondaryPaint() ? "Plates" : "Plate " + (row + 1)), 158, 76 + row * 15, 0xffc9d0d4); graphics.fill(197, 73 + row * 15, 204, 86 + row * 15, 0xff000000 | Math.max(0, color(row))); } } }
    else { if (menu.page() == 0 && SuitModels.heavy(menu.model())) { graphics.text(font, t("Mark II conversion"), 16, 80, 0xffc9d0d4); graphics.text(font, t(minecraft.player != null && minecraft.player.isCreative() ? "5 seconds" : "20 minutes"), 16, 95, 0xffa8bdca); } if (menu.page() == 39 || menu.page() == 40) graphics.text(font, t(menu.page() == 40 ? "Shotgun Gauntlet" : "Machine Gun Gauntlet"), 16, 54, 0xffd27e70); if (menu.page() == 37) graphics.text(font, t("Shoulder Minigun"), 16, 54, 0xffd27e70); if (menu.page() == 28 || menu.page() == 29) graphics.text(font, t("Arm Laser"), 16, 54, 0xffd27e70); if (menu.page() == 24) graphics.text(font, t("Energy Capasity"), 16, 54, 0xff80c2df); if (menu.page() == 21) graphics.text(font, t("Hip Flare Launcher"), 16, 54, 0xffd27e70); if (menu.page() == 19) graphics.text(font, t("Shoulder Guns I"), 16, 54, 0xffd27e70); if (menu.page() >= 34 && menu.page() <= 37) graphics.text(font, t(menu.page() == 34 ? "Shoulder Missile Launcher" : menu.page() == 35 ? "Cluster Bunker Buster" : "Cluster Missile"), 16, 54, 0xffd27e70); if (menu.page() >= 16 && menu.page() <= 18) graphics.text(font, t(menu.page() == 16 ? "Missile Launcher II" : menu.page() == 17 ? "Bunker-Buster Launcher" : "Bunker-Buster Missile"), 16, 54, 0xffd27e70);
    // While busy, the remaining time is rounded up to seconds as on the Apply button, then changes
    // to "Ready to collect" at zero. The feedback line is cut to 366 pixels, and the full text is
    // in the hover tooltip.
    graphics.text(font, t(minecraft.player != null && minecraft.player.isCreative() ? "Creative: free" : "Materials"), 166, 57, 0xffc9d0d4); graphics.text(font, t("Result"), 282, 78, 0xffc9d0d4); if (menu.busy()) graphics.text(font, t(menu.remaining() > 0 ? "Building: " + ((menu.remaining() + 19) / 20) + "s" : "Ready to collect"), 232, 111, 0xffe4c981); } if (!menu.feedback().isEmpty()) graphics.text(font, t(font.plainSubstrByWidth(menu.feedback(), 366)), 10, 250, 0xffe4c981); graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xffc9d0d4); }

  /**
   * A flat card button with a coloured accent strip and an optional item icon, shared by nearly
   * every clickable control on this screen.
   */
  private final class Card extends Button { final int accent; final ItemStack icon;
    /**
     * The id form turns a click into action(id), so id must fit the 4-bit field that action packs.
     */
    Card(String label, int x, int y, int width, int height, int id, int accent, String item) { this(label, x, y, width, height, accent, item, button -> action(id)); }
    /**
     * Converts canvas coordinates to screen coordinates once, at creation. The tooltip repeats the
     * label so text shrunk to fit can still be read. A null item gives no icon.
     */
    Card(String label, int x, int y, int width, int height, int accent, String item, Button.OnPress press) { super(leftPos + x, topPos + y, width, height, t(label), press, DEFAULT_NARRATION); canvasTooltip(this, Tooltip.create(t(label))); this.accent = accent; this.icon = item == null ? ItemStack.EMPTY : new ItemStack(AssemblyDefinitions.item(item)); }
    /**
     * Inactive cards use a darker fill and a grey strip, and the top edge takes the accent only on
     * hover. An icon is scaled to fit the height: a 14-pixel card gives 12 / 16 = 0.75, centred 1
     * pixel down, and moves the label to start at 25 pixels.
     */
    @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { boolean hovered = isHoveredOrFocused(); int fill = active ? hovered ? 0xff35454d : 0xff243239 : 0xff1c272d; graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), fill); graphics.fill(getX(), getY(), getX() + 3, getY() + getHeight(), active ? accent : 0xff465158); graphics.fill(getX() + 3, getY(), getX() + getWidth(), getY() + 1, hovered ? accent : 0xff47545c); int leftInset = getX() + 9; if (!icon.isEmpty()) { float iconScale = Math.min(1, (getHeight() - 2) / 16f); graphics.pose().pushMatrix(); graphics.pose().translate(getX() + 5, getY() + (getHeight() - 16 * iconScale) / 2); graphics.pose().scale(iconScale, iconScale); graphics.item(icon, 0, 0); graphics.pose().popMatrix(); leftInset = getX() + 25; }
      // Shrink the label so it fits the card's width.
      int availableWidth = getX() + getWidth() - leftInset - 4;
      // Max(1, ...) avoids dividing by zero on an empty label. For 100 pixels of space and 125 of
      // text the scale is 0.8, and short labels keep scale 1.
      float textScale = Math.min(1f, (float) availableWidth / Math.max(1, font.width(getMessage())));
      graphics.pose().pushMatrix();
      // Centres the scaled text vertically, using 9 pixels as the font's line height.
      graphics.pose().translate(leftInset, getY() + (getHeight() - 9f * textScale) / 2);
      graphics.pose().scale(textScale, textScale);
      // Removal actions are tinted differently from other labels.
      graphics.text(font, getMessage(), 0, 0, active ? getMessage().getString().startsWith("Remove") ? 0xff9ee2b1 : 0xffe2e9ed : 0xff71828b);
      graphics.pose().popMatrix(); }
  }

  /**
   * One RGB component slider for one hex row. The hex text is the stored value, and the slider
   * converts it to and from a 0 to 1 position.
   */
  private final class Channel extends AbstractSliderButton { final int row, channel;
    /**
     * Sliders sit in three 31-pixel columns beside their row's hex field. Their starting position
     * comes from the current text.
     */
    Channel(int row, int channel) { super(leftPos + 280 + channel * 31, topPos + 72 + row * 15, 29, 16, t(""), 0); this.row = row; this.channel = channel; refresh(); }
    /**
     * Channel 0 reads bits 16 to 23 (red), 1 reads green and 2 reads blue. For 0x3366CC on channel
     * 2, 0xCC / 255 gives 0.8. An invalid field puts the slider at 0.
     */
    void refresh() { int current = color(row); value = current < 0 ? 0 : ((current >> (16 - channel * 8)) & 0xff) / 255.0; updateMessage(); }
    /**
     * The label stays a single letter R, G or B, whatever the value.
     */
    @Override protected void updateMessage() { setMessage(t("RGB".substring(channel, channel + 1))); }
    /**
     * Replaces only this channel's byte: 0x123456 with green set to 1.0 becomes 0x12FF56. An
     * invalid field counts as black. updating is raised around setValue so the hex responder does
     * not refresh the sliders mid-drag.
     */
    @Override protected void applyValue() { int shift = 16 - channel * 8; int current = Math.max(0, color(row)); updating = true; hex[row].setValue(String.format("#%06X", (current & ~(0xff << shift)) | ((int) Math.round(value * 255) << shift))); updating = false; }
  }
}

/*
 * Renders another living entity type's appearance at the owner's position using a proxy entity
 * that is created but never added to the level by this code. Each frame, extractRenderState
 * resolves the type string through EntityFormAbility.resolve. It rebuilds the proxy, renderer and
 * render state only when the type, the proxy or the level changes, then copies the owner's
 * position, rotation and tick count onto the proxy and extracts the proxy's render state. submit
 * then overwrites animation, light and outline fields from the owner's render state and calls the
 * proxy's renderer under an adjusted pose. submit does nothing while no state has been extracted,
 * so extraction must come first.
 */
package net.fenvilia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.fenvilia.power.ability.utility.EntityFormAbility;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerProperties;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.client.util.PerspectiveAwareConditions;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.StringValueHolder;

/** Renders a living entity's native appearance through one cached, unspawned proxy per layer state. */
public final class VanillaEntityLayer extends PackRenderLayer<VanillaEntityLayer.VisualState> {
    /**
     * Assigned by register; null before that.
     */
    private static PackRenderLayerSerializer<VanillaEntityLayer> serializer;
    private final StringValueHolder type;
    /**
     * Only entity_type plus the common properties are read. The string is re-evaluated every
     * frame, so the chosen type can change at runtime.
     */
    private static final MapCodec<VanillaEntityLayer> CODEC=RecordCodecBuilder.mapCodec(i->i.group(
            StringValueHolder.CODEC.fieldOf("entity_type").forGetter(layer->layer.type),propertiesCodec())
            .apply(i,VanillaEntityLayer::new));

    private VanillaEntityLayer(StringValueHolder type,PackRenderLayerProperties properties){
        super(properties); this.type=type;
    }
    /** Registers the serializer under fenvilia:vanilla_entity. */
    public static void register(RegisterRenderLayerTypesEvent event){
        serializer=event.register(Identifier.parse("fenvilia:vanilla_entity"),new Serializer());
    }

    /** Holds the unspawned proxy entity, its renderer and the extracted render state. */
    public final class VisualState extends State {
        /**
         * The renderer is raw because the proxy's type is known only at runtime, which is also why
         * the calls carry the unchecked suppressions.
         */
        private Entity proxy; private EntityRenderer renderer; private LivingEntityRenderState visual;
        /**
         * The type of the current proxy, compared by reference to detect a change of form.
         */
        private EntityType<?> selected;
        VisualState(DataContext context){super(VanillaEntityLayer.this,context);}
        @SuppressWarnings({"rawtypes","unchecked"}) @Override public void extractRenderState(
                PackRenderLayer<?> layer,DataContext context){
            super.extractRenderState(layer,context);
            // When the layer is hidden, every cached field is cleared, so the next visible frame
            // rebuilds the proxy from scratch.
            if(!isCachedVisible(PerspectiveAwareConditions.Perspective.THIRD_PERSON)){
                proxy=null; visual=null; selected=null; return;
            }
            Entity owner=context.getEntity();
            EntityType<?> next=EntityFormAbility.resolve(type.get(context));
            // An unresolvable type or a missing owner clears the cache the same way, and submit
            // then skips drawing.
            if(owner==null||next==null){proxy=null; visual=null; selected=null; return;}
            // A rebuild happens on a new type, when there is no proxy yet, or when the owner's
            // level differs from the level the proxy was created in.
            if(next!=selected||proxy==null||proxy.level()!=context.getLevel()){
                selected=next; proxy=next.create(context.getLevel(),EntitySpawnReason.TRIGGERED);
                // A non-living type makes extraction throw instead of quietly drawing nothing.
                if(!(proxy instanceof LivingEntity)) throw new IllegalArgumentException("Not a living form: "+next);
                // Turns off AI on mob proxies.
                if(proxy instanceof Mob mob) mob.setNoAi(true);
                renderer=Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(proxy);
                // The render state is created once per proxy and reused, with its fields refilled,
                // on later frames.
                EntityRenderState state=renderer.createRenderState();
                if(!(state instanceof LivingEntityRenderState living))
                    throw new IllegalArgumentException("Form needs a living render state: "+next);
                visual=living;
            }
            proxy.setPos(owner.position()); proxy.setYRot(owner.getYRot()); proxy.setXRot(owner.getXRot());
            // Copying the tick count lets age-driven animations follow the owner.
            proxy.tickCount=owner.tickCount;
            // A partial tick of 0 is used because submit overwrites the interpolated animation
            // fields with the owner's values anyway.
            renderer.extractRenderState(proxy,visual,0f);
            // Clears invisibility, the name tag and leashes, so the proxy's own extraction cannot
            // hide it or add extras.
            visual.isInvisible=false; visual.nameTag=null; visual.leashStates=null;
        }
    }
    @Override public VisualState createState(DataContext context){return new VisualState(context);}
    @SuppressWarnings({"rawtypes","unchecked"}) @Override public void submit(PoseStack pose,
            SubmitNodeCollector collector,EntityModel<LivingEntityRenderState> model,
            LivingEntityRenderState owner,VisualState state,int light,float swing,float amount,float partial){
        LivingEntityRenderState visual=state.visual;
        if(visual==null) return;
        // Vanilla living renderers turn the model by 180 minus bodyRot, so 180 adds no turn on top
        // of the owner's pose, which already carries the body rotation.
        visual.bodyRot=180f; visual.yRot=owner.yRot; visual.xRot=owner.xRot;
        visual.walkAnimationPos=owner.walkAnimationPos; visual.walkAnimationSpeed=owner.walkAnimationSpeed;
        visual.ageInTicks=owner.ageInTicks; visual.scale=owner.scale; visual.lightCoords=light;
        visual.isInvisible=false; visual.isInvisibleToPlayer=false; visual.outlineColor=owner.outlineColor;
        visual.hasRedOverlay=owner.hasRedOverlay; visual.deathTime=owner.deathTime;
        // Layers are submitted in the owner's model space, which vanilla reaches by flipping with
        // scale(-1,-1,1) and shifting by 1.501. Reversing that puts the pose back at the entity
        // origin before the proxy's renderer applies its own transform.
        pose.pushPose(); pose.translate(0,1.501,0); pose.scale(-1,-1,1);
        // The proxy is drawn with the camera state of the current frame.
        state.renderer.submit(visual,pose,collector,Minecraft.getInstance().gameRenderer
                .getGameRenderState().levelRenderState.cameraRenderState);
        pose.popPose();
    }
    /**
     * No first-person arm is drawn for a borrowed form.
     */
    @Override public void submitArm(PoseStack pose,SubmitNodeCollector collector,HumanoidArm arm,
                                    ModelPart part,AvatarRenderer<?> renderer,VisualState state,int light){}
    public PackRenderLayerSerializer<?> getSerializer(){return serializer;}
    /**
     * Supplies the codec for parsing. addDocumentation only describes the fields and does not
     * affect decoding.
     */
    private static final class Serializer extends PackRenderLayerSerializer<VanillaEntityLayer> {
        public MapCodec<VanillaEntityLayer> codec(){return CODEC;}
        @Override public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>,VanillaEntityLayer> b,
                                               HolderLookup.Provider p){
            b.addOptional("transformation",SettingType.simple("JSON object"),
                    "Local translation, rotation and scale for the layer.");
            b.addOptional("shrink_player_parts",SettingType.simple("JSON object"),
                    "Native player-part shrinking configuration.");
            b.setDescription("Native living entity appearance using one cached, unspawned proxy per layer "
                    + "state. Transfers walking, head look, light and outline. No AI, world ticking, equipment "
                    + "or gameplay effects.");
            b.add("entity_type",TYPE_ANY,
                    "Constant entity ID or native string value. Special species AI poses and bespoke mod "
                            + "renderers need separate verification.");
        }
    }
}

/*
 * Draws a configured texture over the entity's current model as a translucent overlay for
 * non-player entities, and hands players off to an embedded DefaultPackRenderLayer. The codec
 * builds the layer from pack data, and createState gives each entity context its own SurfaceState,
 * which forwards ticks and context updates to a nested player state. Each frame,
 * extractRenderState picks the mob branch or the player branch, and submit reads only the fields
 * of that branch. Extraction therefore has to run before submit for the values to be current. The
 * static serializer is set only once register has been called.
 */
package net.fenvilia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerProperties;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.client.texture.ClientTextureSources;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.texture.TextureSource;

/** Translucent texture overlay on the current entity model for mobs; players delegate to a player layer. */
public final class EntitySurfaceLayer extends PackRenderLayer<EntitySurfaceLayer.SurfaceState> {
    /**
     * Texture and player_layer are required. fade_ticks defaults to 20 and is rejected outside
     * 0..200, and opacity defaults to a constant 1. The group order must match the constructor's
     * parameter order because apply passes the values by position.
     */
    private static final MapCodec<EntitySurfaceLayer> CODEC=RecordCodecBuilder.mapCodec(i->i.group(
            ClientTextureSources.CODEC.fieldOf("texture").forGetter(layer->layer.texture),
            Codec.intRange(0,200).optionalFieldOf("fade_ticks",20).forGetter(layer->layer.fade),
            FloatValueHolder.CODEC.optionalFieldOf("opacity",new FloatValueHolder(1)).forGetter(layer->layer.opacity),
            DefaultPackRenderLayer.CODEC.codec().fieldOf("player_layer").forGetter(layer->layer.playerLayer),
            propertiesCodec()).apply(i,EntitySurfaceLayer::new));
    /**
     * Assigned by register; getSerializer returns null until that has run.
     */
    private static PackRenderLayerSerializer<EntitySurfaceLayer> serializer;

    private final TextureSource texture;
    /**
     * Fade-in length in ticks. Zero turns fading off in submit.
     */
    private final int fade;
    /**
     * Evaluated each frame against the entity context and clamped to 0..1 during extraction.
     */
    private final FloatValueHolder opacity;
    private final DefaultPackRenderLayer playerLayer;

    private EntitySurfaceLayer(TextureSource texture,int fade,FloatValueHolder opacity,
                               DefaultPackRenderLayer playerLayer,PackRenderLayerProperties properties){
        super(properties); this.texture=texture; this.fade=fade; this.opacity=opacity; this.playerLayer=playerLayer;
    }
    /** Registers the serializer under fenvilia:entity_surface. */
    public static void register(RegisterRenderLayerTypesEvent event){
        serializer=event.register(Identifier.parse("fenvilia:entity_surface"),new Serializer());
    }

    /** Per-entity state; mobs use the surface texture, players delegate to the player layer state. */
    public final class SurfaceState extends State {
        /**
         * surface and alpha are refreshed only while mob is true. For players they keep stale
         * values, but submit never reads them on that path.
         */
        public Identifier surface; public boolean mob; public float alpha;
        private DefaultPackRenderLayer.LayerState player;
        SurfaceState(DataContext context){
            super(EntitySurfaceLayer.this,context);
            // The player state is created once, and only if the entity is a Player at construction
            // time. Otherwise it stays null, and the player path submits nothing.
            if(context.getEntity() instanceof Player) player=playerLayer.createState(context);
        }
        @Override public void tick(LivingEntity entity){ super.tick(entity); if(player!=null) player.tick(entity); }
        @Override public void updateContext(DataContext context){
            super.updateContext(context); if(player!=null) player.updateContext(context);
        }
        @Override public void extractRenderState(PackRenderLayer<?> layer,DataContext context){
            super.extractRenderState(layer,context);
            // A missing entity counts as not a mob, so submit takes the player path, which does
            // nothing when no player state exists.
            mob=context.getEntity()!=null&&!(context.getEntity() instanceof Player);
            if(mob){
                surface=texture.getTexture(context);
                // Clamping turns an opacity of 1.4 into 1 and -0.2 into 0, which keeps the byte
                // alpha in submit within 0..255.
                alpha=Math.clamp(opacity.get(context),0f,1f);
            }else if(player!=null) player.extractRenderState(playerLayer,context);
        }
    }
    @Override public SurfaceState createState(DataContext context){return new SurfaceState(context);}
    @Override public void submit(PoseStack pose,SubmitNodeCollector collector,
                                 EntityModel<LivingEntityRenderState> model,LivingEntityRenderState entity,
                                 SurfaceState state,int light,float partial,float yaw,float pitch){
        // Players and missing entities go through the delegate layer, which has its own texture,
        // masks and alpha.
        if(!state.mob){
            if(state.player!=null) playerLayer.submit(pose,collector,model,entity,state.player,light,partial,yaw,pitch);
            return;
        }
        // The texture source can yield no identifier for this context; in that case nothing is
        // drawn.
        if(state.surface==null) return;
        // The fade builds up over the state's tick count plus the partial tick. With fade 20, 5
        // ticks and partial 0.5, the factor is 5.5/20 = 0.275, and from tick 20 on it is clamped
        // to 1. The zero check avoids dividing by zero.
        float fadeAlpha=fade==0?1:Math.clamp((state.ticks+partial)/fade,0f,1f);
        // With opacity 0.5 and a fade factor of 0.275, 255*0.1375 = 35.06, which truncates to 35.
        int alpha=(int)(255*state.alpha*fadeAlpha);
        // The alpha sits in the top byte and RGB is white, so the texture is not tinted and only
        // its transparency changes. The render type is keyed by the resolved texture.
        collector.submitModel(model,entity,pose,RenderTypes.entityTranslucent(state.surface),light,
                OverlayTexture.NO_OVERLAY,alpha<<24|0xffffff,null,entity.outlineColor,null);
    }
    @Override public void submitArm(PoseStack pose,SubmitNodeCollector collector,HumanoidArm arm,
                                    ModelPart part,AvatarRenderer<?> renderer,SurfaceState state,int light){
        // Only player states draw a first-person arm; mobs never have one to draw.
        if(state.player!=null) playerLayer.submitArm(pose,collector,arm,part,renderer,state.player,light);
    }
    public PackRenderLayerSerializer<?> getSerializer(){return serializer;}
    /**
     * Supplies the codec for parsing. addDocumentation only describes the fields and plays no part
     * in decoding.
     */
    private static final class Serializer extends PackRenderLayerSerializer<EntitySurfaceLayer> {
        public MapCodec<EntitySurfaceLayer> codec(){return CODEC;}
        @Override public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>,EntitySurfaceLayer> b,
                                               HolderLookup.Provider p){
            b.addOptional("transformation",SettingType.simple("JSON object"),
                    "Local translation, rotation and scale for the layer.");
            b.addOptional("shrink_player_parts",SettingType.simple("JSON object"),
                    "Native player-part shrinking configuration.");
            b.setDescription("Non-emissive translucent overlay using the currently submitted entity model and "
                    + "native cached entity texture. Only players extract player_layer and its original skin masks. "
                    + "Separate armor/equipment layers are not recolored.");
            b.add("texture",TYPE_ANY,"Native texture definition, normally palladium:entity. Use a distinct cache "
                    + "variable per transformer profile.");
            b.add("player_layer",TYPE_ANY,"Native DefaultPackRenderLayer, extracted only for players.");
            b.addOptional("fade_ticks",TYPE_INT,
                    "Additional mob fade-in; use zero when opacity is driven by an ability timer.",20);
            b.add("opacity",TYPE_ANY,"Mob vertex alpha, constant or native value, clamped to 0..1. Player alpha "
                    + "comes from the native player layer/mask.");
        }
    }
}

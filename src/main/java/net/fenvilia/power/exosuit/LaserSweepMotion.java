/*
 * Drives the laser sweep arms from keyframes loaded from a bundled animation file, keyed as
 * bone/channel and sorted by time. Tick age is turned into seconds. After the laser starts, time
 * runs through the authored clip at half speed, so the 0.75 s clip fills a 1.21 s sweep. Arm poses
 * combine sampled keys, a raise toward horizontal and a fade envelope, and give the beam's local
 * origin and direction.
 */
package net.fenvilia.power.exosuit;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LaserSweepMotion {
    /**
     * referenceTime maps DURATION onto AUTHORED_DURATION: 0.29 + (1.21 - 0.29) × 0.5 = 0.75.
     */
    public static final double AUTHORED_DURATION=0.75,LASER_START=0.29,SPIN_END=1.11,DURATION=1.21;
    /**
     * Through time(), age 7 is 0.30 s, just after LASER_START, and age 23 is 1.10 s, just before
     * SPIN_END, so firing covers the spin.
     */
    public static final int TICKS=25,FIRST_FIRE_TICK=7,LAST_FIRE_TICK=23;
    private record Key(double time,Vector3f value) {}
    private static final Map<String,List<Key>> TRACKS=load();
    public record Arm(Quaternionf rotation,Vector3f position) {}

    private static Map<String,List<Key>> load(){
        try(var stream=LaserSweepMotion.class.getResourceAsStream("/assets/fenvilia/fenvilia/animation/mark6_laser_aoe.json")){
            if(stream==null) throw new IOException("Missing authored Mark VI arm study");
            var root=JsonParser.parseReader(new InputStreamReader(stream,StandardCharsets.UTF_8)).getAsJsonObject();
            var clip=root.getAsJsonObject("animations").getAsJsonObject("laser_aoe");
            // The length check ties the loaded clip to AUTHORED_DURATION. Any mismatch fails class
            // loading, because load runs in a static initializer.
            if(Math.abs(clip.get("animation_length").getAsDouble()-AUTHORED_DURATION)>1e-6) throw new IOException("Unexpected arm study duration");
            var tracks=new HashMap<String,List<Key>>();
            for(var bone:clip.getAsJsonObject("bones").entrySet()) for(String channel:List.of("rotation","position")){
                var keys=new ArrayList<Key>(); var raw=bone.getValue().getAsJsonObject().get(channel);
                if(raw!=null) for(var k:raw.getAsJsonObject().entrySet()){ var v=k.getValue().getAsJsonArray(); keys.add(new Key(Double.parseDouble(k.getKey()),new Vector3f(v.get(0).getAsFloat(),v.get(1).getAsFloat(),v.get(2).getAsFloat()))); }
                // Keys are sorted because JSON object order need not follow time order, and sample
                // depends on ascending times.
                keys.sort(Comparator.comparingDouble(Key::time)); tracks.put(bone.getKey()+'/'+channel,List.copyOf(keys));
            }
            return Map.copyOf(tracks);
        }catch(IOException ex){ throw new IllegalStateException(ex); }
    }

    /**
     * Age 1 maps to 0 s. For example, age 11 with partial 0.5 gives 10.5 / 20 = 0.525 s.
     */
    public static double time(int age,double partial){ return Math.max(0,((age-1)+partial)/20.0); }
    /**
     * Smoothstep: 0 and 1 at the clamped ends, and 0.5 gives 0.5.
     */
    public static double ease(double u){ u=Math.clamp(u,0,1); return u*u*(3-2*u); }
    public static double spin(double time){ return 720*ease((time-LASER_START)/(SPIN_END-LASER_START)); }
    public static double referenceTime(double time){ return time<=LASER_START?time:LASER_START+(time-LASER_START)*0.5; }
    public static float envelope(double time){
        double authored=referenceTime(time);
        // Fades in over the first 0.04 authored seconds and out between 0.70 and 0.75. At authored
        // 0.02 it is ease(0.5) = 0.5.
        return (float)(ease(authored/0.04)*(1-ease((authored-0.70)/0.05)));
    }
    public static boolean firingTick(int age){ return age>=FIRST_FIRE_TICK&&age<=LAST_FIRE_TICK; }
    private static Vector3f sample(String track,double time){
        var keys=TRACKS.get(track); if(keys==null||keys.isEmpty()) return new Vector3f();
        if(time<=keys.getFirst().time()) return new Vector3f(keys.getFirst().value());
        // Between keys the blend is eased rather than linear. Before the first key or after the
        // last, the end value is held. A missing track yields a zero vector. Copies are returned,
        // so callers may mutate them.
        for(int n=1;n<keys.size();n++){ var b=keys.get(n); if(time<=b.time()){ var a=keys.get(n-1); return new Vector3f(a.value()).lerp(b.value(),(float)ease((time-a.time())/(b.time()-a.time()))); } }
        return new Vector3f(keys.getLast().value());
    }
    public static Arm arm(int side,double time){
        double authored=referenceTime(time); String name=side==0?"left_arm":"right_arm";
        // Converts keyframe degrees to radians.
        var raw=sample(name+"/rotation",authored).mul(0.017453292F);
        var rotation=new Quaternionf().rotationZYX(raw.z,raw.y,raw.x);
        float raise=(float)(0.94*ease((authored-LASER_START)/0.13));
        // Over 0.13 s after the laser starts, the arm turns up to 94% of the way toward a quarter
        // turn about Z, mirrored per side.
        rotation.slerp(new Quaternionf().rotationZ(side==0?-1.5707964F:1.5707964F),raise);
        // Blending from identity by the envelope returns the arm to its rest pose when the
        // envelope is 0, and the offset shrinks with it.
        float envelope=envelope(time); rotation=new Quaternionf().slerp(rotation,envelope);
        var position=sample(name+"/position",authored).mul(envelope); return new Arm(rotation,position);
    }
    public static Vec3 localOrigin(int side,double time){
        var arm=arm(side,time); float x=side==0?1F:-1F;
        var base=arm.rotation().transform(new Vector3f(x*3.5F,10.115F,-0.05F));
        // The x offset of ±5 and the 1.375 base height place the shoulder. Dividing by 16 turns
        // model units into blocks, and y and z are negated to match world axes.
        return new Vec3((x*5+base.x+arm.position().x)/16,1.375+(-base.y-arm.position().y)/16,(-base.z-arm.position().z)/16);
    }
    public static Vec3 localDirection(int side,double time){
        var value=arm(side,time).rotation().transform(new Vector3f(0,1,0));
        // The beam follows the arm's rotated +Y axis, with y and z negated as in localOrigin.
        return new Vec3(value.x,-value.y,-value.z).normalize();
    }
    /**
     * Rotates about the vertical axis, mixing only x and z.
     */
    public static Vec3 rotate(Vec3 value,double degrees){ double a=Math.toRadians(degrees),cos=Math.cos(a),sin=Math.sin(a); return new Vec3(value.x*cos-value.z*sin,value.y,value.x*sin+value.z*cos); }
    private LaserSweepMotion(){}
}

/*
 * Immutable definition of one episode whose constructor rejects out-of-range values, defaults a
 * missing tick interval to 1 and deep-copies the four JSON blocks. The accessor overrides carry
 * the same @SerializedName keys as the components and return the stored copies.
 */
package net.fenvilia.cybernetics.psychosis;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/// One registered episode: the weighted selection metadata (a positive finite weight and a
/// severity of 0-2), a duration, an eligibility condition, the `fenvilia:*` actions run on
/// start/end, an optional tick loop with its interval (default 1), and the visual payload
/// (RGB overlay colour 0-0xFFFFFF, opacity and glitch amount in 0-1). Invalid values are
/// rejected at construction.
public record Episode(
		String id,
		String name,
		int severity,
		double weight,
		int durationTicks,
		@SerializedName("conditions") JsonElement conditions,
		@SerializedName("start_actions") JsonElement startActions,
		@SerializedName("tick_actions") JsonElement tickActions,
		@SerializedName("end_actions") JsonElement endActions,
		@SerializedName("tick_interval") Integer tickInterval,
		int overlayColor, float overlayOpacity, float glitch) {
	public Episode(String id, String name, int severity, double weight, int durationTicks,
			JsonElement conditions, JsonElement startActions, JsonElement tickActions, JsonElement endActions,
			Integer tickInterval, int overlayColor, float overlayOpacity, float glitch) {
		// Accepted ranges: severity 0..2, weight finite and above 0, duration 1..12000 ticks,
		// colour 0..0xFFFFFF, and opacity and glitch finite in 0..1. The id and name must not be
		// null.
		if (id == null || name == null || overlayColor < 0 || overlayColor > 0xFFFFFF
				|| durationTicks < 1 || durationTicks > 12_000 || !Double.isFinite(weight)
				|| weight <= 0 || severity < 0 || severity > 2 || !Float.isFinite(overlayOpacity)
				|| overlayOpacity < 0 || overlayOpacity > 1 || !Float.isFinite(glitch) || glitch < 0 || glitch > 1)
			throw new IllegalArgumentException("Invalid cyberpsychosis episode");
		// A missing tick_interval becomes 1, meaning every tick, and is then held to the same
		// 1..12000 bound as the duration.
		if (tickInterval == null) tickInterval = 1;
		if (tickInterval < 1 || tickInterval > 12_000)
			throw new IllegalArgumentException("Invalid episode tick_interval");
		// Deep copies mean later changes to the caller's JSON trees do not reach the stored
		// episode.
		conditions = copy(conditions);
		startActions = copy(startActions);
		tickActions = copy(tickActions);
		endActions = copy(endActions);
		this.id = id;
		this.name = name;
		this.severity = severity;
		this.weight = weight;
		this.durationTicks = durationTicks;
		this.conditions = conditions;
		this.startActions = startActions;
		this.tickActions = tickActions;
		this.endActions = endActions;
		this.tickInterval = tickInterval;
		this.overlayColor = overlayColor;
		this.overlayOpacity = overlayOpacity;
		this.glitch = glitch;
	}
	/**
	 * Null stays null, so the optional action blocks can be absent.
	 */
	private static JsonElement copy(JsonElement json) { return json == null ? null : json.deepCopy(); }
	/**
	 * The JSON accessors return the stored copy itself rather than a fresh copy on each call.
	 */
	@Override
	@SerializedName("conditions")
	public JsonElement conditions() { return this.conditions; }
	@Override
	@SerializedName("start_actions")
	public JsonElement startActions() { return this.startActions; }
	@Override
	@SerializedName("tick_actions")
	public JsonElement tickActions() { return this.tickActions; }
	@Override
	@SerializedName("end_actions")
	public JsonElement endActions() { return this.endActions; }
	@Override
	@SerializedName("tick_interval")
	public Integer tickInterval() { return this.tickInterval; }
}

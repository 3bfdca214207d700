/*
 * An immutable per-lamp state snapshot: every field is final, and lists are copied into
 * unmodifiable lists. To change a snapshot, call toBuilder, set values and build again. Builder
 * defaults describe an unknown state: reachable, off, brightness and speed 128, effect and palette
 * -1, no timer with -1 seconds remaining and a 60 duration, and no sent values. equals and
 * hashCode compare the read state, and timerRemainingSec extrapolates the timer from readAt.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Uforanderlig bilde av en lampes tilstand pa ett tidspunkt; lages via Builder.
 */
public final class LampSnapshot {

	public final String lampId;
	public final boolean reachable;
	public final boolean on;
	public final boolean frz;
	public final int bri;
	public final int sx;
	public final int fx;
	public final int pal;
	public final List<String> colors;
	public final boolean nlOn;
	public final boolean fadeOn;
	public final int nlRemSec;           // sekunder igjen ved readAt; -1 = ukjent
	public final int nlDur;
	public final long readAt;            // tidspunkt for lesningen i millisekunder
	public final String recipeId;        // oppskriften lampen kjorer, eller null
	public final boolean custom;
	public final int sentFx, sentPal, sentSx; // verdier fra siste sending
	public final List<String> sentColors;

	private LampSnapshot(Builder b) {
		this.lampId = b.lampId;
		this.reachable = b.reachable;
		this.on = b.on;
		this.frz = b.frz;
		this.bri = b.bri;
		this.sx = b.sx;
		this.fx = b.fx;
		this.pal = b.pal;
		// The copy means later edits to the Builder's list cannot leak into a built snapshot.
		this.colors = Collections.unmodifiableList(new ArrayList<>(b.colors));
		this.nlOn = b.nlOn;
		this.fadeOn = b.fadeOn;
		this.nlRemSec = b.nlRemSec;
		this.nlDur = b.nlDur;
		this.readAt = b.readAt;
		this.recipeId = b.recipeId;
		this.custom = b.custom;
		this.sentFx = b.sentFx;
		this.sentPal = b.sentPal;
		this.sentSx = b.sentSx;
		// Stays null when nothing was sent, which keeps "never sent" distinct from an empty colour
		// list.
		this.sentColors = b.sentColors == null ? null
				: Collections.unmodifiableList(new ArrayList<>(b.sentColors));
	}

	/** Bildet for en lampe uten kjent tilstand. */
	public static LampSnapshot empty(String lampId) {
		Builder b = new Builder();
		b.lampId = lampId;
		return b.build();
	}

	/** Oppskriftens navn, eller egendefinert-etiketten nar oppskriften mangler eller er endret. */
	public String recipeLabel(Function<String, Recipe> byId) {
		// A null recipe id, an id the lookup does not know, or the custom flag all give the custom
		// label.
		if (recipeId == null) return Proposals.customLabel();
		Recipe plan = byId.apply(recipeId);
		return plan == null || custom ? Proposals.customLabel() : plan.name;
	}

	/** Sekunder igjen pa nattlystimeren ved tidspunktet now, eller -1. */
	public int timerRemainingSec(long now) {
		if (!nlOn || nlRemSec < 0) return -1;
		// Example: nlRemSec 300, readAt 10000 and now 75500 give 65 elapsed seconds by integer
		// division, so 235 is returned. A now before readAt counts as zero elapsed, and the result
		// never goes below 0.
		return (int) Math.max(0, nlRemSec - Math.max(0, now - readAt) / 1000);
	}

	public Builder toBuilder() {
		Builder b = new Builder();
		b.lampId = this.lampId;
		b.reachable = this.reachable;
		b.on = this.on;
		b.frz = this.frz;
		b.bri = this.bri;
		b.sx = this.sx;
		b.fx = this.fx;
		b.pal = this.pal;
		b.colors = new ArrayList<>(this.colors);
		b.nlOn = this.nlOn;
		b.fadeOn = this.fadeOn;
		b.nlRemSec = this.nlRemSec;
		b.nlDur = this.nlDur;
		b.readAt = this.readAt;
		b.recipeId = this.recipeId;
		b.custom = this.custom;
		b.sentFx = this.sentFx;
		b.sentPal = this.sentPal;
		b.sentSx = this.sentSx;
		// The lists are copied so that edits through the builder leave this snapshot unchanged.
		b.sentColors = this.sentColors == null ? null : new ArrayList<>(this.sentColors);
		return b;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LampSnapshot)) return false;
		LampSnapshot s = (LampSnapshot) o;
		return lampId.equals(s.lampId) && reachable == s.reachable && on == s.on && frz == s.frz
				&& bri == s.bri && sx == s.sx && fx == s.fx && pal == s.pal
				&& colors.equals(s.colors)
				&& nlOn == s.nlOn && fadeOn == s.fadeOn && nlRemSec == s.nlRemSec
				&& readAt == s.readAt && Objects.equals(recipeId, s.recipeId)
				&& custom == s.custom;
		// nlDur og sent*-feltene inngar ikke i sammenlikningen.
	}

	@Override
	public int hashCode() {
		// Hashes only a subset of the fields compared in equals, so equal snapshots always hash
		// equally.
		return Objects.hash(lampId, on, bri, sx, recipeId, custom, readAt);
	}

	public static final class Builder {
		String lampId;
		boolean reachable = true;
		boolean on, frz;
		int bri = 128, sx = 128;
		/**
		 * -1 marks an unknown effect or palette.
		 */
		int fx = -1, pal = -1;
		List<String> colors = new ArrayList<>();
		boolean nlOn, fadeOn;
		int nlRemSec = -1; int nlDur = 60; long readAt;
		String recipeId; boolean custom;
		int sentFx = -1, sentPal = -1, sentSx = -1;
		List<String> sentColors;

		public Builder reachable(boolean v) { this.reachable = v; return this; }
		public Builder on(boolean v) { this.on = v; return this; }
		public Builder frz(boolean v) { this.frz = v; return this; }
		public Builder bri(int v) { this.bri = v; return this; }
		public Builder sx(int v) { this.sx = v; return this; }
		public Builder fx(int v) { this.fx = v; return this; }
		public Builder pal(int v) { this.pal = v; return this; }
		public Builder colors(List<String> v) { this.colors = new ArrayList<>(v); return this; }
		public Builder readAt(long v) { this.readAt = v; return this; }
		public Builder recipe(String id, boolean custom) { this.recipeId = id; this.custom = custom; return this; }
		public Builder custom(boolean v) { this.custom = v; return this; }
		public Builder timer(boolean on, int remSec, int dur) { this.nlOn = on; this.nlRemSec = remSec; this.nlDur = dur; return this; }
		public Builder fade(boolean v) { this.fadeOn = v; return this; }
		/**
		 * The colour list is stored by reference here, and build copies it.
		 */
		public Builder sent(int f, int p, int s, List<String> c) { this.sentFx = f; this.sentPal = p; this.sentSx = s; this.sentColors = c; return this; }

		public LampSnapshot build() {
			return new LampSnapshot(this);
		}
	}
}

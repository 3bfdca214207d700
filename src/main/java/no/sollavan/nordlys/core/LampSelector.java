/*
 * Maps a lamp count to a picker mode and builds the picker's labels from lamp names, placing the
 * group entry according to that mode. It also resolves a selected target key back to lamp ids, and
 * the group-text helpers choose the two-lamp wording.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.sollavan.nordlys.R;

/**
 * Lampevelger: antall lamper bestemmer visningsmodus og etikettene i velgeren.
 */
public final class LampSelector {

	public enum Mode { NONE, SINGLE, SEGMENTED, CHIPS }

	/** Nokkelen for "alle lampene". */
	public static final String ALL = "*";

	private LampSelector() { }

	/**
	 * Boundaries: zero or negative gives NONE, 1 gives SINGLE, 2 and 3 give SEGMENTED, and 4 or
	 * more give CHIPS.
	 */
	public static Mode mode(int lampCount) {
		if (lampCount <= 0) return Mode.NONE;
		if (lampCount == 1) return Mode.SINGLE;
		if (lampCount <= 3) return Mode.SEGMENTED;
		return Mode.CHIPS;
	}

	/** Gruppeetikett: "begge"-varianten ved to lamper, ellers "alle". */
	public static String groupLabel(int lampCount) {
		return Txt.get(lampCount == 2 ? R.string.group_both : R.string.group_all);
	}

	/** Kort gruppeord: "begge"-varianten ved to lamper, ellers "alle". */
	public static String groupWord(int lampCount) {
		return Txt.get(lampCount == 2 ? R.string.group_both_word : R.string.group_all_word);
	}

	/** Gruppen som lampebetegnelse: "begge"-varianten ved to lamper, ellers "alle". */
	public static String groupLamps(int lampCount) {
		return Txt.get(lampCount == 2 ? R.string.group_both_lamps : R.string.group_all_lamps);
	}

	/** Velgeretiketter: navnene, med gruppeetiketten sist ved segmenter og forst ved chips. */
	public static List<String> labels(List<String> lampNames) {
		// Copies the names, so the caller's list is never changed; for example [a, b, c] becomes
		// [a, b, c, group], while five names get the group label inserted at index 0.
		List<String> out = new ArrayList<>(lampNames);
		switch (mode(lampNames.size())) {
			case SEGMENTED: out.add(groupLabel(lampNames.size())); break;
			case CHIPS:     out.add(0, groupLabel(lampNames.size())); break;
			case SINGLE:
			case NONE:
			default:        break; // ett segment / ingen velger
		}
		return out;
	}

	/**
	 * Lampene et mal gjelder: en kjent lampe-id gir bare den lampen; null, ALL eller
	 * ukjent id gir alle lampene.
	 */
	public static List<String> targets(String target, List<String> lampIds) {
		// An id missing from lampIds falls through to all lamps rather than to an empty list.
		if (target != null && !ALL.equals(target) && lampIds.contains(target)) {
			// The singleton list is immutable, while the fallback is a fresh mutable copy, so
			// callers should not rely on being able to modify the result.
			return Collections.singletonList(target);
		}
		return new ArrayList<>(lampIds);
	}
}

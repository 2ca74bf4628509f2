/*
 * Keeps the stack of sorted runs for a stable merge sort over a Color array: the caller fills
 * runBase and runLen at stackSize and raises stackSize, and mergeAt joins two neighbouring runs,
 * copying the left one into a scratch array that grows when too small. countRun finds a natural
 * run, reversing a strictly descending one, and binarySort extends a short run by insertion. Every
 * step keeps equal elements in their first order, so the whole sort is stable.
 */
package app.screen.capture.media;

import app.screen.capture.media.encoder.Color;

import java.util.Comparator;

/** The run stack of a stable merge sort over Color[]: the caller pushes runs, mergeAt merges them. */
public final class RunStack {
	// 49 entries hold the runs of any int-sized array
	public final int[] runBase = new int[49];
	/**
	 * Entry k describes the run starting at runBase[k] with runLen[k] elements; entries at and
	 * above stackSize are stale.
	 */
	public final int[] runLen = new int[49];
	public int stackSize;
	private final Color[] a;
	private final Comparator<Color> c;
	/**
	 * Scratch space for the left run; only tmp[tmpBase, tmpBase + tmpLen) is used, and it is
	 * replaced by a larger array when a left run does not fit.
	 */
	private Color[] tmp;
	private int tmpBase;
	private int tmpLen;

	public RunStack(Color[] a, Comparator<Color> c, Color[] tmp, int tmpBase, int tmpLen) {
		this.a = a;
		this.c = c;
		this.tmp = tmp;
		this.tmpBase = tmpBase;
		this.tmpLen = tmpLen;
	}

	/** Merges runs i and i + 1 (adjacent, each sorted) into run i; equal elements keep their order. */
	public void mergeAt(int i) {
		// Precondition: i is stackSize - 2 or stackSize - 3, and run i + 1 starts right where run
		// i ends.
		final int base1 = runBase[i], len1 = runLen[i], base2 = runBase[i + 1], end2 = base2 + runLen[i + 1];
		runLen[i] = len1 + runLen[i + 1];
		// When the second and third runs from the top merge, the top run slides down into slot i +
		// 1 so the stack has no gap.
		if (i == stackSize - 3) {
			runBase[i + 1] = runBase[i + 2];
			runLen[i + 1] = runLen[i + 2];
		}
		stackSize--;
		// Only the left run is copied out, so len1 slots are enough; a new array starts its slice
		// at 0.
		if (tmpLen < len1) {
			tmp = new Color[len1];
			tmpBase = 0;
			tmpLen = len1;
		}
		// copy the left run out, then merge it with the right run from the front
		System.arraycopy(a, base1, tmp, tmpBase, len1);
		// l reads the copy of the left run, r the right run in place, d the write position; d
		// never passes r, so no unread right element is overwritten. Ties take the left element,
		// keeping stability: left [1,3] and right [2,3] give 1, 2, the left 3, and the right 3 is
		// already in place.
		int l = tmpBase, r = base2, d = base1;
		// Whatever the left run has left after the loop is copied to d, filling the rest of the
		// merged run.
		final int lEnd = tmpBase + len1;
		while (l < lEnd && r < end2) a[d++] = c.compare(a[r], tmp[l]) < 0 ? a[r++] : tmp[l++];
		// leftover right elements are already in place
		System.arraycopy(tmp, l, a, d, lEnd - l);
	}

	/** Length of the run starting at lo, within [lo, hi); a strictly descending run is reversed in place. */
	public static int countRun(Color[] a, int lo, int hi, Comparator<Color> c) {
		// A range of one element is a run of its own; hi - lo is returned as is.
		int end = lo + 1;
		if (end >= hi) return hi - lo;
		// Only a strictly descending run is reversed, so equal elements never swap: [5,3,3] gives
		// a run of 2, which becomes [3,5].
		if (c.compare(a[end++], a[lo]) < 0) {
			while (end < hi && c.compare(a[end], a[end - 1]) < 0) end++;
			for (int i = lo, j = end - 1; i < j; i++, j--) {
				final Color t = a[i];
				a[i] = a[j];
				a[j] = t;
			}
		} else {
			while (end < hi && c.compare(a[end], a[end - 1]) >= 0) end++;
		}
		return end - lo;
	}

	/** Binary insertion sort of [lo, hi) where [lo, start) is already sorted; stable. */
	public static void binarySort(Color[] a, int lo, int hi, int start, Comparator<Color> c) {
		// A one-element prefix is always sorted, so insertion starts at lo + 1 at the latest.
		for (start = Math.max(start, lo + 1); start < hi; start++) {
			final Color pivot = a[start];
			int left = lo, right = start;
			while (left < right) {
				final int mid = (left + right) >>> 1;
				// An equal pivot moves past equal elements (left = mid + 1), keeping stability:
				// inserting 2 into [1,2,2] lands at index 3.
				if (c.compare(pivot, a[mid]) < 0) right = mid;
				else left = mid + 1;
			}
			// Shifts [left, start) one slot right to open the pivot's place.
			System.arraycopy(a, left, a, left + 1, start - left);
			a[left] = pivot;
		}
	}
}

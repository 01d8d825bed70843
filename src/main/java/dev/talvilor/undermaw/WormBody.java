/*
 * Turns the Undermaw's texel tables into block sizes and keeps the trail of past head positions
 * that the body's segments are laid along. Static initialisation adds up the ring lengths into
 * each segment's arc distance from the head. Trail stores points newest first: it starts with
 * reset or coil, grows through record as the head moves, and sample walks it to those distances to
 * place every segment and its direction. Past the oldest point, the body goes on along tailward.
 */
package dev.talvilor.undermaw;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.world.phys.Vec3;

/**
 * Dimensions of the Undermaw's body, and the trail of head positions the
 * body follows.
 */
public final class WormBody {

	/** Scale the model is drawn at. */
	public static final float MODEL_SCALE = 2.0F;
	/** Blocks per texel. */
	public static final double TEXEL = 0.125;
	/** Segments between the head and the tail. */
	public static final int SEGMENTS = 15;

	/** Head half-side and length, in texels. */
	public static final int HEAD_RADIUS_TX = 15;
	public static final int HEAD_LENGTH_TX = 28;

	/** Ring half-side, in texels, head to tail. */
	public static final int[] RADIUS_TX = {
		12, 12, 12, 12, 12, 12, 11, 11, 10, 9, 8, 7, 6, 5, 4
	};
	/** Ring length, in texels, head to tail. */
	public static final int[] LENGTH_TX = {
		16, 16, 16, 16, 16, 16, 16, 15, 15, 14, 14, 13, 12, 12, 14
	};

	/** Head half-side and length, and half-side of each segment, in blocks. */
	public static final double HEAD_RADIUS = HEAD_RADIUS_TX * TEXEL;
	/**
	 * With TEXEL 0.125, the head is 1.875 half-side and 3.5 long.
	 */
	public static final double HEAD_LENGTH = HEAD_LENGTH_TX * TEXEL;
	public static final double[] RADIUS = new double[SEGMENTS];
	/** Distance in blocks of each segment from the head. */
	public static final double[] OFFSET = new double[SEGMENTS];
	/** Distance from the head to the end of the tail. */
	public static final double LENGTH;
	static {
		// d starts at half the head. Each ring adds half its length before its centre and half
		// after, e.g. OFFSET[0] = 1.75 + 1.0 = 2.75 and OFFSET[1] = 2.75 + 1.0 + 1.0 = 4.75.
		// LENGTH ends at 29.375.
		double d = HEAD_LENGTH / 2.0;
		for (int i = 0; i < SEGMENTS; i++) {
			RADIUS[i] = RADIUS_TX[i] * TEXEL;
			d += LENGTH_TX[i] * TEXEL / 2.0;
			OFFSET[i] = d;
			d += LENGTH_TX[i] * TEXEL / 2.0;
		}
		LENGTH = d;
	}

	private WormBody() {}

	/** The path the head has moved along, newest point first. */
	public static final class Trail {
		/** Spacing between recorded points, in blocks. */
		static final double STEP = 0.3;

		/**
		 * The first element is the most recent head position; the last is the oldest point kept.
		 */
		private final ArrayDeque<Vec3> points = new ArrayDeque<>();
		/** Direction the body goes on in past the last recorded point. */
		private Vec3 tailward = new Vec3(0.0, -1.0, 0.0);

		/** Starts a fresh trail at the head, going on in the given direction. */
		public void reset(Vec3 head, Vec3 tailward) {
			this.points.clear();
			this.points.addFirst(head);
			// A near-zero direction is replaced by straight down, so extrapolating past the trail
			// never puts every remaining segment on one point.
			this.tailward = tailward.lengthSqr() < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : tailward.normalize();
		}

		/** Lays the trail out as a widening spiral below and behind the head. */
		public void coil(Vec3 head) {
			this.points.clear();
			// The coil is built from the head outward, so it is appended with addLast to keep the
			// order newest first.
			this.points.addLast(head);
			this.points.addLast(head.add(0.0, -1.5, 1.0));
			double a = 0.0;
			// The radius grows from 2.2 to about 5.7 around a centre one block behind the head.
			// Since r / 2 is at least 1.1 here, the angle step is 0.64 / r, which keeps points
			// about 0.64 blocks apart along the arc. 160 points make roughly 100 blocks, more than
			// LENGTH, sinking 0.004 per point.
			for (int i = 0; i < 160; i++) {
				double r = 2.2 + i * 0.022;
				a += 0.32 / Math.max(1.0, r * 0.5);
				this.points.addLast(head.add(Math.sin(a) * r, -2.4 - i * 0.004, Math.cos(a) * r + 1.0));
			}
			this.tailward = new Vec3(0.0, -1.0, 0.0);
		}

		public boolean isEmpty() {
			return this.points.isEmpty();
		}

		/** Records where the head is, filling in points along the way from the last one. */
		public void record(Vec3 head) {
			if (this.points.isEmpty()) {
				this.points.addFirst(head);
				return;
			}
			Vec3 last = this.points.peekFirst();
			double d = last.distanceTo(head);
			// Moves shorter than STEP add nothing. sample still starts from the live head, so the
			// body reaches it anyway.
			if (d < STEP) {
				return;
			}
			// A 1.0-block move gives 3 points at 1/3, 2/3 and 1, the last being the head itself.
			// The cap of 64 widens the spacing for jumps longer than 19.2 blocks.
			int steps = Math.min(64, (int) (d / STEP));
			for (int i = 1; i <= steps; i++) {
				this.points.addFirst(last.lerp(head, (double) i / steps));
			}
			// Only the part of the trail the body can ever reach is kept
			double length = 0.0;
			Vec3 prev = null;
			int keep = 0;
			for (Vec3 p : this.points) {
				if (prev != null) {
					length += prev.distanceTo(p);
				}
				prev = p;
				keep++;
				if (length > LENGTH + 4.0) {
					break;
				}
			}
			// One point beyond keep is retained. Each removal points tailward from the new oldest
			// point toward the dropped one, so the body carries on the way the discarded trail
			// went.
			while (this.points.size() > keep + 1) {
				Vec3 removed = this.points.removeLast();
				Vec3 newLast = this.points.peekLast();
				if (newLast != null && removed.distanceToSqr(newLast) > 1.0E-6) {
					this.tailward = removed.subtract(newLast).normalize();
				}
			}
		}

		/**
		 * The centre of every segment, each at its {@link #OFFSET} of arc
		 * length along the trail from the head, and, if {@code dirs} is not
		 * {@code null}, the direction the body points in at each, taken
		 * from the joints on either side of it.
		 */
		public void sample(Vec3 head, Vec3[] out, Vec3[] dirs) {
			Iterator<Vec3> it = this.points.iterator();
			// Walking starts from the given head, which may lie between recorded points.
			Vec3 a = head;
			Vec3 b = it.hasNext() ? it.next() : null;
			// A first point within 0.01 of the head is skipped, so the opening chord is never near
			// zero length.
			if (b != null && b.distanceToSqr(head) < 1.0E-4) {
				b = it.hasNext() ? it.next() : null;
			}
			double walked = 0.0;
			Vec3 lastDir = this.tailward;
			int i = 0;
			// OFFSET only grows, so each segment resumes the walk where the previous one stopped,
			// and the trail is traversed once.
			while (i < SEGMENTS) {
				double want = OFFSET[i];
				while (true) {
					if (b == null) {
						// Fewer points than the body is long: walk on along tailward
						out[i] = a.add(this.tailward.scale(want - walked));
					} else {
						double len = a.distanceTo(b);
						// Chords of zero length are stepped over without changing lastDir.
						if (walked + len >= want && len > 1.0E-6) {
							out[i] = a.lerp(b, (want - walked) / len);
							lastDir = b.subtract(a).scale(1.0 / len);
						} else {
							walked += len;
							if (len > 1.0E-6) {
								lastDir = b.subtract(a).scale(1.0 / len);
							}
							a = b;
							b = it.hasNext() ? it.next() : null;
							continue;
						}
					}
					break;
				}
				i++;
			}
			if (dirs != null) {
				for (i = 0; i < SEGMENTS; i++) {
					// Each direction is the chord from the joint in front to the joint behind, so
					// it points headward; the last segment uses itself as the back end. A
					// degenerate chord falls back to the reversed lastDir for the first segment,
					// or to the previous direction otherwise. A vertical trail gives (0, 1, 0) at
					// every segment.
					Vec3 front = i == 0 ? head : out[i - 1];
					Vec3 back = i == SEGMENTS - 1 ? out[i] : out[i + 1];
					Vec3 d = front.subtract(back);
					dirs[i] = d.lengthSqr() < 1.0E-6 ? (i == 0 ? lastDir.scale(-1.0) : dirs[i - 1]) : d.normalize();
				}
			}
		}
	}
}

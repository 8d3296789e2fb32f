package com.fenrivex.mochi.brain;

import com.fenrivex.mochi.story.LineBook;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;

/**
 * The seam between Mochi's voice and its mind. By default the
 * {@link #LINE_BOOK} fulfils it; another brain can be installed through
 * {@link Holder#set}.
 */
public interface MochiBrain {

	/**
	 * Produce a line of Mochi's speech for {@code situation} and hand it to
	 * {@code reply}.
	 */
	void speak(String situation, Map<String, String> values, RandomSource random, Consumer<String> reply);

	/**
	 * Tell the mind that a player said something out loud. The line book
	 * ignores it. Default: no-op.
	 */
	default void hear(String playerName, String text) {
		// overheard speech changes nothing without a mind behind it
	}

	/**
	 * A null or blank filled line means reply is never called, so callers cannot count on getting
	 * one.
	 */
	MochiBrain LINE_BOOK = (situation, values, random, reply) -> {
		String line = LineBook.fill(LineBook.pick(situation, random, values), values);
		if (line != null && !line.isBlank()) reply.accept(line);
	};

	final class Holder {
		private Holder() {}
		/**
		 * Starts as LINE_BOOK, and set never stores null, so get always returns a usable brain.
		 */
		private static MochiBrain current = LINE_BOOK;

		public static MochiBrain get() { return current; }

		/**
		 * Passing null restores the line book rather than clearing the brain.
		 */
		public static void set(MochiBrain brain) {
			current = brain == null ? LINE_BOOK : brain;
		}
	}
}

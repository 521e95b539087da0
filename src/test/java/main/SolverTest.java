/*
 * Exercises the conflict solver end to end: each test writes files under target/gm, feeds answers
 * through System.in, runs Main, then checks the printed text and the files afterwards. run clears
 * the folder first, so each test sees only its own files, and resolve is a shortcut for a single
 * a.yy file and one answer line.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the solver through Main on files written under target/gm, inside the folder it walks.
 */
public class SolverTest {

	static final File DIR = new File("target/gm");
	/**
	 * A conflict block has the head side between OPEN and SEP and the commit side between SEP and
	 * CLOSE.
	 */
	static final String OPEN = "<<<<<<< HEAD\n", SEP = "=======\n", CLOSE = ">>>>>>> feature\n";

	@Test
	public void scanLeavesCleanHiddenAndOtherFilesAsTheyWere() throws IOException {
		String clean = "{\n  \"name\": \"clean\",\n}";
		String conflict = "{\n" + OPEN + "a\n" + SEP + "b\n" + CLOSE + "}\n";
		// The .git file and the .txt file both hold a conflict, yet they are expected to stay
		// unchanged, while the .yyp and .yy files are only reported as clean.
		String printed = run("", "game.yyp", clean, "objects/o.yy", clean, ".git/x.yy", conflict, "notes.txt", conflict);
		assertTrue(printed.contains("Checking target/gm/game.yyp...\nNo conflict found.\n"));
		assertTrue(printed.contains("Checking target/gm/objects/o.yy...\nNo conflict found.\n"));
		assertEquals(clean, read("game.yyp"));
		assertEquals(clean, read("objects/o.yy"));
		assertEquals(conflict, read(".git/x.yy"));
		assertEquals(conflict, read("notes.txt"));
	}

	@Test
	public void resolveKeepsTheAnsweredSideOfEachConflict() throws IOException {
		// The two answer lines are used in order, so the first conflict keeps obj_b from head and
		// the second keeps Feature from the commit.
		String printed = run("H\nC\n", "game.yyp", "{\n  \"resources\": [\n" + OPEN + "    {\"name\":\"obj_b\",},\n" + SEP
				+ "    {\"name\":\"obj_c\",},\n" + CLOSE + "  ],\n" + OPEN + "  \"name\": \"Head\",\n" + SEP
				+ "  \"name\": \"Feature\",\n" + CLOSE + "}\n");
		assertTrue(printed.contains("Conflict found. Keep head [H], commit [C] or both [any] ? \n"));
		assertEquals("{\n  \"resources\": [\n    {\"name\":\"obj_b\",},\n  ],\n  \"name\": \"Feature\",\n}\n", read("game.yyp"));
	}

	@Test
	public void bothSidesAreSeparatedByACommaOnlyWhenNeeded() throws IOException {
		// A lowercase h keeps both sides here, so a comma is added after 1; in the next cases,
		// sides that already end in a comma or an open bracket get none.
		assertEquals("[\n  1,\n  2\n]\n", resolve("h", "[\n" + OPEN + "  1\n" + SEP + "  2\n" + CLOSE + "]\n"));
		assertEquals("[\n  1,\n  2,\n]\n", resolve("", "[\n" + OPEN + "  1,\n" + SEP + "  2,\n" + CLOSE + "]\n"));
		assertEquals("[\n  [\n  1\n  ]\n]\n", resolve("", "[\n" + OPEN + "  [\n" + SEP + "  1\n" + CLOSE + "  ]\n]\n"));
		assertEquals("[\n  1,\n \t\n  2\n]\n", resolve("", "[\n" + OPEN + "  1\n" + SEP + " \t\n  2\n" + CLOSE + "]\n"));
	}

	@Test
	public void emptyCommitSideKeepsHeadOrNothing() throws IOException {
		String content = "{\n" + OPEN + "  \"a\": 1\n" + SEP + CLOSE + "  \"b\": 2\n}\n";
		// Head is kept with a comma added, because "b" follows the block.
		assertEquals("{\n  \"a\": 1,\n  \"b\": 2\n}\n", resolve("H", content));
		assertEquals("{\n  \"b\": 2\n}\n", resolve("C", content));
		// The comma is still added when only a whitespace line or nothing at all follows the
		// block.
		assertEquals("[\n  1,\n \t\n]\n", resolve("H", "[\n" + OPEN + "  1\n" + SEP + CLOSE + " \t\n]\n"));
		assertEquals("[\n  1,\n", resolve("H", "[\n" + OPEN + "  1\n" + SEP + CLOSE));
	}

	static String resolve(String answer, String content) throws IOException {
		run(answer + "\n", "a.yy", content);
		return read("a.yy");
	}

	/** Writes the files (name, content pairs), runs Main on the answers and returns what it printed. */
	static String run(String answers, String... files) throws IOException {
		// Clearing the folder keeps leftovers from earlier tests out of the scan.
		delete(DIR);
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(DIR, files[i]);
			file.getParentFile().mkdirs();
			FileWriter writer = new FileWriter(file);
			writer.write(files[i + 1]);
			writer.close();
		}
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		System.setOut(new PrintStream(printed));
		// The finally block restores the real console streams even if main throws.
		try {
			Main.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	static String read(String name) throws IOException {
		FileInputStream stream = new FileInputStream(new File(DIR, name));
		String content = new String(stream.readAllBytes());
		stream.close();
		return content;
	}

	/**
	 * Children go first because File.delete fails on a non-empty folder; listFiles returns null
	 * for plain files and missing paths.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

}

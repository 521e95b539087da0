/*
 * Walks the directory tree under the working directory and rewrites each readable, writable .yy or
 * .yyp file that holds version-control conflict blocks, asking on standard input which side of
 * each block to keep. One Scanner is shared by every prompt, and solve closes it once the walk
 * ends. solveDir recurses into subdirectories and hands matching files to solveFile, which
 * rebuilds the text line by line and adds a missing comma where two sides are joined.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

/**
 * Class solving conflict in gamemaker project files.
 */
public class Solver {

	File root;
	Scanner scan;

	public Solver() {
		root = new File(".");
		scan = new Scanner(System.in);
	}

	public void solve() {
		solveDir(root);
		scan.close();
	}

	private void solveDir(File dir) {
		for (String name : dir.list()) {
			File toSolve = new File(dir, name);

			// Files that cannot be written are skipped because solveFile overwrites them.
			if (toSolve.isHidden() || !toSolve.canRead() || !toSolve.canWrite())
				continue;

			if (toSolve.isDirectory()) {
				solveDir(toSolve);
				continue;
			}

			int dotIndex = toSolve.getName().lastIndexOf('.');
			// A name whose only dot is at index 0 counts as having no extension and is skipped.
			if (dotIndex > 0) {
				String extension = toSolve.getName().substring(dotIndex + 1);
				if (extension.equals("yy") || extension.equals("yyp")) {
					try {
						solveFile(toSolve);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void solveFile(File file) throws IOException {
		// Drops the leading "./" that paths built from the "." root carry.
		System.out.println("Checking " + file.getPath().substring(2) + "...");
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String newFileContent = "";

		String line = reader.readLine();
		boolean foundConflicts = false;
		// set when the current line was already read past the conflict end marker
		boolean reuseLine = false;
		while (line != null) {
			if (line.startsWith("<<<<<<<")) {
				foundConflicts = true;
				boolean keepHead = true;
				boolean keepCommit = true;
				boolean overrideMissingComma = false;
				System.out.println("Conflict found. Keep head [H], commit [C] or both [any] ? ");
				String input = scan.nextLine();
				if (input.startsWith("H")) {
					keepCommit = false;
				} else if (input.startsWith("C")) {
					keepHead = false;
				}

				line = reader.readLine();
				// Stays "}" if the head side is empty, which rules out adding a comma below.
				String lastLine = "}";
				while (!line.startsWith("=======")) {
					if (keepHead)
						newFileContent += line + "\n";
					lastLine = line;
					line = reader.readLine();
				}

				line = reader.readLine();
				// First non-blank character after the separator, or empty for a blank line.
				String nextLine = line.trim().length() > 0 ? line.replaceAll(" ", "").replaceAll("\t", "").substring(0, 1) : "";
				// The commit side is empty, so the line after the end marker is read now and
				// reuseLine keeps the outer loop from reading past it.
				if (nextLine.equals(">")) {
					keepCommit = false;
					overrideMissingComma = true;
					line = reader.readLine();
					nextLine = line != null && line.trim().length() > 0 ? line.replaceAll(" ", "").replaceAll("\t", "").substring(0, 1) : "";
					reuseLine = true;
				}

				lastLine = lastLine.replaceAll(" ", "").replaceAll("\t", "");
				// If head ends with "a": 1 and the next line starts with "b": 2, the trailing
				// newline becomes ",\n".
				if (keepHead && (keepCommit || overrideMissingComma) && !newFileContent.isEmpty()) {
					if (!lastLine.endsWith(",") && !lastLine.endsWith("{") && !lastLine.endsWith("[")
							&& !nextLine.equals("}") && !nextLine.equals("]")) {
						newFileContent = newFileContent.substring(0, newFileContent.length() - 1) + ",\n";
					}
				}
				while (!overrideMissingComma && !line.startsWith(">>>>>>>")) {
					if (keepCommit)
						newFileContent += line + "\n";
					line = reader.readLine();
				}
			} else {
				newFileContent += line + "\n";
			}
			if (reuseLine)
				reuseLine = false;
			else
				line = reader.readLine();
		}

		reader.close();

		// A file with no conflicts is left untouched on disk.
		if (!foundConflicts) {
			System.out.println("No conflict found.\n");
			return;
		}

		FileWriter writer = new FileWriter(file);
		writer.write(newFileContent);
		writer.close();
	}

}

package main;

/**
 * Starts the conflict solver in the current folder.
 */
public class Main {

	public static void main(String[] args) {
		new Solver().solve();
	}

}

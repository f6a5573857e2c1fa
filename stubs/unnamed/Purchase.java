package unnamed;

import app.pet.GameUtil;
import app.pet.MainMIDlet;

/**
 * Stand-in for the SMS billing service, which is not rebuilt here: every request is answered
 * unpaid, and nothing is recorded. The game's purchase gates stay in force.
 */
public final class Purchase {
	/** The answer to every request. */
	private static boolean paid;

	/** Asks the player to pay price (in 0.1 yuan) for the product code; true only when paid. */
	public static boolean request(MainMIDlet midlet, GameUtil canvas, String prompt, String a, String b, String code, String d, int price) {
		return paid;
	}

	public static boolean confirm(MainMIDlet midlet, GameUtil canvas, String prompt, String a, String b, String code, String d, int price) {
		return request(midlet, canvas, prompt, a, b, code, d, price);
	}

	public static boolean buy(MainMIDlet midlet, GameUtil canvas, String prompt, String a, String b, String code, String d, int price) {
		return request(midlet, canvas, prompt, a, b, code, d, price);
	}

	/** Logs a purchase of the product code; the stand-in keeps no log. */
	public static void record(String code, int zero) {
	}

	public static void save(String code, int zero) {
		record(code, zero);
	}
}

package billing;

/**
 * Stand-in for the store's billing service, which cannot be had here. It answers every question
 * with "not bought", so the game stays a trial. Only the tests replace it (install) to show the
 * bought path.
 */
public class BillingService {
	private static BillingService service = new BillingService();

	public static BillingService get() {
		return service;
	}

	public static void install(BillingService replacement) {
		service = replacement;
	}

	/** Asks whether the product was bought. */
	public boolean isPurchased(String product) {
		return false;
	}

	/** Asks the store to sell the product; true when the purchase went through. */
	public boolean purchase(String product) {
		return false;
	}
}

/**
 * The program that AgentIT profiles with the shipped p4.xml, which traces the default package.
 */
public class Shop {

	int price(int n) {
		return n * 10;
	}

	void close(String why) {
		throw new IllegalStateException(why);
	}

	public static void main(String[] args) {
		Shop shop = new Shop();
		for (int i = 0; i < 3; i++) {
			shop.price(i);
		}
		try {
			shop.close("closed");
		} catch (IllegalStateException e) {
			System.out.println("caught " + e.getMessage());
		}
	}
}

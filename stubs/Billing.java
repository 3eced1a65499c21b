// Stand-in for the operator's SMS billing (not rebuilt, not served): nothing is charged. pay writes
// the offer to standard output and answers whether it was paid: no, unless a test sets Billing.paid.
public class Billing {
    /** What pay answers; only a test sets it to true. */
    public static boolean paid = false;

    /** item: what is bought (0 gold, 2 badges, -4 the party's life), price: its price. */
    public static boolean pay(int item, int price) {
        System.out.println("Billing: item=" + item + " price=" + price + " paid=" + paid);
        return paid;
    }
}

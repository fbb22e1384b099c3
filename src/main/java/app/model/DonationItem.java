package app.model;

/**
 * One past donation from the donations reply: amount and currency, the payment response as its
 * status, and when it was made.
 */
public class DonationItem {

    public String amount;
    public String currency;
    public String status;
    public String time;
}

/*
 * Constants and shared static lists only, with no methods. Each URL is a prefix that callers
 * complete by string concatenation. Each alias is a plain reference to the same String, so
 * changing one base address changes every name that points at it. Screens share book data by
 * filling the same static list objects instead of passing lists to each other.
 */
package com.melrevel.Util;

import java.util.ArrayList;
import java.util.List;

import app.model.AppInfo;
import app.model.Book;
import data.local.db.BookStore;

/**
 * The backend's addresses and the book lists the screens share.
 * Each address ends where the caller appends its value (an id, an email, a date, or "&name=value"
 * pairs). Where two names stand for one endpoint they hold the same address.
 */
public class ApiUrls {

    // Book store (replies under "EBOOK_APP"). Cover and background names are appended to imageBaseUrl.
    public static final String bookDetailsUrl = "https://api.example/api.php?book_id=";
    /**
     * Both aliases point at the book-id endpoint, so a single book and a book list are both
     * requested by appending an id to this one address.
     */
    public static final String booksUrl = bookDetailsUrl;
    public static final String SCD_URL = bookDetailsUrl;
    public static final String categoryListUrl = "https://api.example/api.php?cat_list";
    public static final String CAT_LIST_URL = categoryListUrl;
    public static final String HOME_URL = "https://api.example/api.php?home";
    public static final String LATEST_URL = "https://api.example/api.php?latest";
    public static final String RELATED_BOOKS_URL = "https://api.example/api.php?related_books";
    public static final String CATEGORY_SEARCH_URL = "https://api.example/api.php?search_cat_id=";
    public static final String libraryUrl = "https://api.example/api.php?library&email=";
    public static final String ratingUrl = "https://api.example/api.php?rating&book_id=";
    public static final String commentUrl = "https://api.example/api.php?comment&book_id=";
    /**
     * Only user_id sits in the prefix; any further fields are appended by the caller as
     * "&name=value".
     */
    public static final String reportBookUrl = "https://api.example/api.php?report&user_id=";
    /**
     * Used as is, with nothing appended.
     */
    public static final String appConfigUrl = "https://api.example/api.php?app_details";
    public static final String imageBaseUrl = "https://api.example/images/";
    /**
     * Both names hold imageBaseUrl, so a cover URL is this prefix followed by the file name the
     * reply gives.
     */
    public static final String IMAGE_BASE_URL = imageBaseUrl;
    public static final String BOOK_IMAGE_URL = imageBaseUrl;

    // Account, subscription and purchases.
    public static final String loginUrl = "https://api.example/api.php?users_login";
    public static final String LOGIN_URL = loginUrl;
    /**
     * Ends with "&", so the caller appends the form fields directly as "name=value&name=value".
     */
    public static final String registerUrl = "https://api.example/api.php?user_register&";
    public static final String forgotPasswordUrl = "https://api.example/api.php?forgot_pass&email=";
    /**
     * The profile read and update endpoints sit on a different host from the other account calls;
     * the id is appended.
     */
    public static final String PROFILE_URL = "https://backend2.devotional.example/user_profile_api.php?id=";
    public static final String PROFILE_UPDATE_URL = "https://backend2.devotional.example/user_profile_update_api.php?id=";
    public static final String subscriptionUrl = "https://api.example/api_subscription.php?email=";
    /**
     * Reading and updating the subscription use one address; the email is appended.
     */
    public static final String SUBSCRIPTION_UPDATE_URL = subscriptionUrl;
    public static final String purchaseSyncUrl = "https://api.example/api_purchase.php?email=";
    public static final String voucherUrl = "https://api.example/api_voucher.php?code=";
    public static final String VOUCHER_URL = voucherUrl;
    public static final String LOCATIONS_URL = "https://api.example/api_location.php";
    public static final String fcmUrl = "https://api.example/api_fcm.php?token=";
    public static final String testimonyUrl = "https://api.example/testimony.php?save";
    public static final String prayerRequestUrl = "https://api.example/prayer_request.php?save";
    public static final String feedbackUrl = "https://api.example/feedback.php?save";
    public static final String DONATE_URL = "https://backend.donations.example/api-donate/?save&names=";

    // Devotionals (the date is appended), content cards, news, updates and ads.
    public static final String DEVOTIONAL_URL = "https://api.devotionals.example/api_read.php?brand=";
    public static final String devotionalUrl = DEVOTIONAL_URL;
    /**
     * Three names for the devotional endpoint. The caller appends the brand value and then the
     * date.
     */
    public static final String DAILY_URL = DEVOTIONAL_URL;
    public static final String CONTENT_CARDS_URL = "https://api.example/api-content/?postid=";
    public static final String DYNAMIC_CONTENT_URL = CONTENT_CARDS_URL;
    public static final String NEWS_URL = "https://api.example/api-news/?email=";
    public static final String APP_UPDATES_URL = "https://api.example/api_updates.php";
    /**
     * A status value is appended to choose which ads come back.
     */
    public static final String ADS_URL = "https://api.example/images/ads/?status=";

    // Videos (POST).
    public static final String DAILIES_URL = "https://api.example/api-video/dailies.php";
    public static final String GROUPED_VIDEOS_URL = "https://api.example/api-video/grouped.php";

    // Notes sync (the email is appended).
    public static final String fetchNotesUrl = "https://api.example/api-notes/?pull&email=";
    public static final String NOTES_PULL_URL = fetchNotesUrl;
    public static final String saveNoteUrl = "https://api.example/api-notes/?push&email=";
    public static final String NOTES_PUSH_URL = saveNoteUrl;

    // Social.
    public static final String PROFILE_DATA_URL = "https://backend2.feedhost.example/social/index.php?profile&email=";
    public static final String PROFILE_FRIENDS_URL = "https://backend2.feedhost.example/social/friends.php?fetchall&friends&email=";
    public static final String PROFILE_GROUPS_URL = "https://social-backend.example/social/groups.php?mygroups&email=";
    /**
     * Same action as FRIEND_REQUEST_URL, but this prefix ends at the sender's email parameter,
     * while that one ends at the recipient's.
     */
    public static final String SEND_FRIEND_REQUEST_URL = "https://backend.example/social/friends.php?send_request&from_email=";
    public static final String FRIEND_REQUEST_URL = "https://backend.example/social/friends.php?send_request&to_email=";
    public static final String CREATE_POST_URL = "https://backend2.daily-devotional.example/social/?create&email=";

    /** The book the detail screen shows (element 0); the related-books screen reads it as bookDetailsList. */
    public static final List<Book> bookList = new ArrayList<>();
    /**
     * The same list object as bookList, not a copy, so whatever the detail screen puts at index 0
     * is what the related-books screen reads.
     */
    public static final List<Book> bookDetailsList = bookList;
    /**
     * final fixes only the reference. The contents are cleared and refilled in place, so every
     * holder of the list sees the change.
     */
    public static final List<Book> books = new ArrayList<>();
    public static final List<Book> relatedBooks = new ArrayList<>();
    /**
     * Not final, so it can be swapped for a new list, and code still holding the old reference
     * will not see the swap.
     */
    public static List<Book> favoriteBooks = new ArrayList<>();
    /**
     * Null until assigned, like appInfo below; readers must not assume either is set.
     */
    public static BookStore bookLoader;
    public static AppInfo appInfo;
}

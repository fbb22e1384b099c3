package app.model;

/**
 * A book category from the category list reply (cid, category_name, total_books, category_image).
 */
public class Category {

    private final String id;
    private final String name;
    private final String count;
    private final String imageUrl;

    public Category(String id, String name, String count, String imageUrl) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** total_books: how many books the category holds. */
    public String getCount() {
        return count;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCover() {
        return imageUrl;
    }
}

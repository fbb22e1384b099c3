package com.melrevel.Util;

import java.util.ArrayList;
import java.util.List;

import app.model.DownloadItem;
import data.local.db.BookStore;

/** The downloads list and its store, shared by the downloads screen. */
public class SharedData {

    public static List<DownloadItem> downloadItems = new ArrayList<>();
    public static BookStore bookStore;
}

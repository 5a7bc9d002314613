/*
 * The two news tabs, regular news and discounts, that setTab and the list view take.
 */
package app.news;

public enum NewsTab {
	DEFAULT,
	DISCOUNTS
}

package ixdeno.client;

/**
 * One category or storage location tile: its display name, the count text shown under it, the
 * path (or category key) it opens and the name of its drawable.
 */
public class CategoryItem {

	private String name;
	private String data;
	private String path;
	private String image;

	public CategoryItem(String name, String data, String path, String image) {
		this.name = name;
		this.data = data;
		this.path = path;
		this.image = image;
	}

	public String getName() {
		return name;
	}
	public String getData() {
		return data;
	}
	public String getPath() {
		return path;
	}
	public String getImage() {
		return image;
	}
}

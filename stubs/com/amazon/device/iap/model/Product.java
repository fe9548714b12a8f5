// Stand-in for the Appstore's in-app purchasing API, which no registry serves: see README.md.
package com.amazon.device.iap.model;

// an item of the store's catalogue
public final class Product
{
	private final String sku, title, description, price, smallIconUrl;
	private final ProductType productType;

	public Product(String sku, ProductType productType, String title, String description, String price, String smallIconUrl)
	{
		this.sku = sku;
		this.productType = productType;
		this.title = title;
		this.description = description;
		this.price = price;
		this.smallIconUrl = smallIconUrl;
	}

	public String getSku()
	{
		return sku;
	}

	public ProductType getProductType()
	{
		return productType;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}

	public String getSmallIconUrl()
	{
		return smallIconUrl;
	}
}

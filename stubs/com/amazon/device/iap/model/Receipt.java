// Stand-in for the Appstore's in-app purchasing API, which no registry serves: see README.md.
package com.amazon.device.iap.model;

import java.util.Date;

// a purchase that the user owns; a cancel date (a subscription's end) makes it canceled
public final class Receipt
{
	private final String receiptId, sku;
	private final ProductType productType;
	private final Date purchaseDate, cancelDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate)
	{
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId()
	{
		return receiptId;
	}

	public String getSku()
	{
		return sku;
	}

	public ProductType getProductType()
	{
		return productType;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public Date getCancelDate()
	{
		return cancelDate;
	}

	public boolean isCanceled()
	{
		return cancelDate != null;
	}
}

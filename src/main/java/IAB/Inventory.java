/*
 * Holds purchases in the order added; toString joins their text with newlines, so no purchases
 * give an empty string.
 */
package IAB;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// The owned purchases; Unity receives them one a line.
public class Inventory
{
	private final List<Purchase> m_Purchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase)
	{
		m_Purchases.add(purchase);
	}

	@Override
	public String toString()
	{
		return TextUtils.join("\n", m_Purchases);
	}
}

/*
 * Checks purchase order, the ";" between data and signature, and newline separators with none
 * trailing.
 */
package IAB;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InventoryTest
{
	@Test
	public void textHasOnePurchaseALineAsJsonAndSignature()
	{
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("{\"a\":1}", "s1"));
		inventory.addPurchase(new Purchase("{\"b\":2}", "s2"));
		assertEquals("{\"a\":1};s1\n{\"b\":2};s2", inventory.toString());
	}
}

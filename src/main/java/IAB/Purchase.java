/*
 * Keeps purchase data and its signature exactly as received; toString joins them with ";", the
 * line Inventory writes per purchase.
 */
package IAB;

public class Purchase
{
	private final String m_OriginalJson;
	private final String m_Signature;

	public Purchase(String originalJson, String signature)
	{
		m_OriginalJson = originalJson;
		m_Signature = signature;
	}

	public String getOriginalJson()
	{
		return m_OriginalJson;
	}

	public String getSignature()
	{
		return m_Signature;
	}

	@Override
	public String toString()
	{
		return m_OriginalJson + ";" + m_Signature;
	}
}

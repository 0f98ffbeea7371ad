/*
 * Immutable pair of response code and message; success means exactly code 0, and toString turns
 * code 8 with "Consume t1" into "Consume t1 (response 8)".
 */
package IAB;

// Outcome of a billing call: the billing service's response code (0 is success) and a message.
public class FunyoursIabResult
{
	private final int m_Response;
	private final String m_Message;

	public FunyoursIabResult(int response, String message)
	{
		m_Response = response;
		m_Message = message;
	}

	public boolean isSuccess()
	{
		return m_Response == FunyoursIabHelper.RESPONSE_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return m_Message + " (response " + m_Response + ")";
	}
}

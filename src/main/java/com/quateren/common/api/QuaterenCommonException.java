package com.quateren.common.api;

/**
 * Base class for Quateren common-modules' exceptions that tie to error codes/descriptions.
 * <P>
 * The following optional params can be passed to define more description:
 * <OL>
 * <LI>One can specify message variables ({0}, {1} etc) to enhance the description.</LI>
 * <LI>One can chain a throwable so that some lower level cause can be recorded.</LI>
 * </OL>
*/
public class QuaterenCommonException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param nc error code and description
	 */
	public QuaterenCommonException(NoticeCode nc)
	{
		// The message is fixed here from the code's en_US description. Later bundle or
		// default-description changes do not alter it.
		super(nc.getDescription());
		noticeCode = nc;
	}

	/**
	 * Constructor.
	 * @param nc error code and description
	 * @param t for instance, an original jdbc exception.
	 */
	public QuaterenCommonException(NoticeCode nc, Throwable t)
	{
		super(nc.getDescription(), t);
		noticeCode = nc;
	}

	/**
	 * Constructor.
	 * @param nc error code and description
	 * @param msgvars message variables which will enhance the message description. These can be thought of as "{0}", "{1}" etc. in the NoticeCode's description.
	 */
	public QuaterenCommonException(NoticeCode nc, String[] msgvars)
	{
		// The variables are substituted with MessageFormat. A null array leaves the description
		// unformatted.
		super(nc.getDescription(msgvars));
		noticeCode = nc;
		messageVars = msgvars;
	}

	/**
	 * Constructor.
	 * @param nc error code and description
	 * @param msgvars message variables which will enhance the message description. These can be thought of as "{0}", "{1}" etc. in the NoticeCode's description.
	 * @param t for instance, an original jdbc exception.
	 */
	public QuaterenCommonException(NoticeCode nc, String[] msgvars, Throwable t)
	{
		super(nc.getDescription(msgvars), t);
		noticeCode = nc;
		messageVars = msgvars;
	}

	/**
	 * For convenience only.
	 * @return the NoticeCode integer code 
	 */
	public int getErrorCode()
	{
		return noticeCode.getCode();
	}

	/**
	 * @return the NoticeCode instance used in this exception's construction
	 */
	public NoticeCode getNoticeCode()
	{
		return noticeCode;
	}

	/**
	 * @return Returns message variables used in this exception's construction.
	 */
	public String[] getMessageVars()
	{
		// Returns the same array that was passed in. It stays null for the constructors that take
		// no variables.
		return messageVars;
	}

	/**
	 * Set by every constructor. nc must not be null, since its description is read first.
	 */
	protected NoticeCode noticeCode = null;
	protected String[] messageVars = null;
}

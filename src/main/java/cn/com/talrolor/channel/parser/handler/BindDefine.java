/*
 * Describes one bind field as a key, a type code indexing TYPE_NAMES, a length and a default
 * value. It also holds a shared table of powers of ten.
 */
package cn.com.talrolor.channel.parser.handler;

public class BindDefine
{

	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_TIMESTAMP = 2;
	public static final int TYPE_PHONE_NUMBER = 3;
	public static final int TYPE_IP_ADDRESS = 4;//ip
	public static final int TYPE_LONG = 5;


	/**
	 * Indexed by the TYPE_ constants, so the order must match their values 0 to 5.
	 */
	public static final String[] TYPE_NAMES={
		"Integer","String","Timestamp","PhoneNumber", "ipAddress","Long"		
	};
	
	public static final int[] INTEGER_LIMITS=new int[38];

	private String key;
	/** The bind type. */
	private int type; 

	private int length;
	private String defaultValue;
	public BindDefine(){
	}
	public BindDefine(String key, int type, int length)
	{
		// The three-argument form sets an empty default value.
		this(key,type,length,"");
	}
	public BindDefine(String key, int type, int length, String defaultValue)
    {
	    super();
	    this.key = key;
	    this.type = type;
	    this.length = length;
	    this.defaultValue= defaultValue;
    }
	
	

	
	
	
	static {
		// Entry i is 10^i computed as a double. Indexes 0 to 9 give 1 through 1000000000. From
		// index 10 on, the value exceeds int range and the cast yields Integer.MAX_VALUE.
		for (int i = 0; i < INTEGER_LIMITS.length; i++) {
			INTEGER_LIMITS[i] = (int) Math.pow(10, i);
		}
	}


	public void setDefaultValue(String defaultValue)
    {
		this.defaultValue = defaultValue;
    }


	public void setKey(String key)
    {
		this.key = key;
    }

	public void setLength(int length)
    {
		this.length = length;
    }
	public void setType(int type)
	{
		this.type=type;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("BindDefine { ");
		buf.append("key = ").append(key);
		// type must lie in 0..5, or the array lookup throws ArrayIndexOutOfBoundsException.
		buf.append(", type = ").append(TYPE_NAMES[type]);
		buf.append('(').append(length).append(')');
		buf.append(" }");
		return buf.toString();
	}
	
	public String getDefaultValue()
	{
    	return defaultValue;
	}

	public String getKey()
	{
    	return key;
	}

	public int getLength()
	{
    	return length;
	}

	public int getType()
	{
    	return type;
	}



}

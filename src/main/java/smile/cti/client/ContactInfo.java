/*
 * Holds one contact, either a user contact with a state or a non-user entry whose state stays
 * STATE_UNDEFINED; most readers branch on that difference. Incoming maps go through the
 * constructors, updateProperties or setProperty. Those route status, state, ids and timestamps
 * into fields, turn the "info" map into user details and the "usinfo" or "contacts" map into
 * custom details, and keep everything else in the properties map. Readers such as getName,
 * getNumber, getDetail and toVcard then fall back through properties, user details and custom
 * details in a fixed order. The inner Detail class tags each labelled value as phone, email, fax
 * or header, gives it a sort priority from KEYS and normalizes phone numbers for matching. State,
 * status, data, activity and image changes are reported to the registered ContactEventListener
 * set.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.Utils;

public class ContactInfo implements Comparable, java.io.Serializable, Cloneable
{
	static final long   serialVersionUID = 2385198523581235015L;

	/**
	 * States from STATE_DIALING upward survive setState with their conference data; anything
	 * lower, including STATE_UNDEFINED (-1), clears conferenceState and conferenceStatus.
	 */
	public static final int STATE_OFFLINE	   = 0;
	public static final int STATE_ONLINE	   = 1;
	public static final int STATE_AWAY	      = 2;
	public static final int STATE_BUSY	      = 3;
	public static final int STATE_INVISIBLE	= 4;
	public static final int STATE_FOLLOWME	= 5;
	public static final int STATE_DIALING	   = 6;
	public static final int STATE_RINGING	   = 7;
	public static final int STATE_CONNECTED	= 8;
	public static final int STATE_UNDEFINED	= -1;
	
	/**
	 * STATUS_CONTACT shares the value 0 with STATUS_NOTAUTH. A status of -1, the field default,
	 * together with an undefined state is what makes isCustom true.
	 */
	public static final int STATUS_NOTAUTH       	= 0;
	public static final int STATUS_REQUESTED	   	= 1;
	public static final int STATUS_WAITING		   = 2;
	public static final int STATUS_DISABLED		= 3;
	public static final int STATUS_APPROVED		= 4;
	public static final int STATUS_WHITELIST		= 5;
	public static final int STATUS_CHANNEL       	= 10;
	public static final int STATUS_FAVORITE       = 16;
	public static final int STATUS_CONTACT		   = 0;
	
	/**
	 * Compared only against userStatus, by isAdmin, isChatbot and isSystem.
	 */
	public static final int STATUS_USER_ADMIN        = 126;
	public static final int STATUS_APPLICATION       = 127;
	public static final int STATUS_APPLICATION_ADMIN = 128;
	public static final int STATUS_SYSTEM_ADMIN      = 129;
	
	/**
	 * Detail labels and property keys. Detail and the detail lookups compare labels ignoring case,
	 * while getDetail looks properties up by the lower-cased key, e.g. FirstName under
	 * "firstname".
	 */
	public static final String USERID  	      = "User ID";
	public static final String GROUP    	      = "Group";
	public static final String ABOUT    	      = "About";
	public static final String LOGIN            = "login";
	public static final String DISPLAYNAME      = "displayname";
	public static final String FIRSTNAME    	   = "FirstName";
	public static final String LASTNAME     	   = "LastName";
	public static final String FULLNAME         = "FullName";
	public static final String NICKNAME			   = "NickName";
	public static final String PREFIX           = "Prefix";
	public static final String SUFFIX           = "Suffix";
	public static final String JOBTITLE    		= "JobTitle";
	public static final String POSITION    		= "Position";
	public static final String ORGANIZATION    	= "Organization";
	public static final String COMPANY    		   = "Company";
	public static final String BRANCH    		   = "Branch";
	public static final String DEPARTMENT    	   = "Department";
	public static final String COUNTRY    	      = "Country";
	public static final String STATE    			= "State";
	public static final String CITY     			= "City";
	public static final String STREET     	      = "Street";
	public static final String POSTALCODE       	= "PostalCode";
	public static final String LANGUAGE    	      = "Language";
	public static final String BIRTHDAY 			= "Birthday";
	public static final String GENDER 			   = "Gender";
	public static final String BALANCE 			   = "Balance";
	public static final String TAGS     			= "Tags";
	public static final String SIP      			= "SIP";
	public static final String MOBILE   			= "Mobile";
	public static final String PHONE   		      = "Phone";
	public static final String FAX      			= "Fax";
	public static final String EMAIL       		= "Email";
	public static final String WEB   				= "Web";
	public static final String SOCIAL     	      = "SocialNetwork";
	public static final String BUSINESSPHONE      = "BusinessPhone";
	public static final String PRIVATEPHONE       = "PrivatePhone";
	public static final String BUSINESSMOBILE     = "BusinessMobile";
	public static final String PRIVATEMOBILE      = "PrivateMobile";
	public static final String BUSINESSFAX        = "BusinessFax";
	public static final String PRIVATEFAX         = "PrivateFax";
	public static final String BUSINESSEMAIL      = "BusinessEmail";
	public static final String PRIVATEEMAIL       = "PrivateEmail";
	public static final String BUSINESSWEB        = "BusinessWeb";
   public static final String PRIVATEWEB         = "PrivateWeb";
	public static final String ADDRESS  			= "Address";
	public static final String BUSINESSADDRESS   	= "BusinessAddress";
   public static final String PRIVATEADDRESS   	= "PrivateAddress";
	
	/**
	 * The index in this array becomes Detail.priority, e.g. FullName gets 0 and Email gets 8.
	 * Labels not listed get Integer.MAX_VALUE and sort after all listed ones.
	 */
	public static final String [] KEYS = new String [] {
		FULLNAME, ORGANIZATION, MOBILE, BUSINESSMOBILE, PRIVATEMOBILE, BUSINESSPHONE, PHONE, PRIVATEPHONE, 
		EMAIL, BUSINESSEMAIL, PRIVATEEMAIL, WEB, FAX, SIP, ADDRESS, BUSINESSADDRESS, PRIVATEADDRESS,
		DEPARTMENT, POSITION, BIRTHDAY, COUNTRY, LANGUAGE, "Facebook", "Skype", "LinkedIn", "Twitter", "Telegram" };
	
	/**
	 * getMessengerDetails matches user detail labels against these exactly, and custom detail
	 * labels ignoring case.
	 */
	public static final String [] MESSENGER_KEYS = new String [] { "FacebookMessenger", "Skype", "Viber", "Telegram" };
	
	/**
	 * Maps each KEYS label to its index; filled once by the static block below. Lookups are
	 * case-sensitive, so a label "email" gets no priority from Email.
	 */
	private static HashMap keys = new HashMap();
	
	static
	{
		for(int i = 0; i < KEYS.length; i++)
		{
			keys.put(KEYS[i], i);
		}
	}
	
	/**
	 * The contact is known only by its id in the local source. State stays STATE_UNDEFINED and
	 * properties stay empty, so isLocal is true and isValid false until data is added.
	 */
	public static ContactInfo createContact(String id)
	{
		ContactInfo ci = new ContactInfo();
		ci.setLocalId(id);
		return ci;
	}
	
	private String id;
	private String userid;
	/**
	 * Dialable number. User contacts default it to userid (constructor, setUserId); non-user
	 * contacts get it from the first phone detail in updateProperties.
	 */
	private String number;
	/**
	 * STATE_UNDEFINED means no state was ever supplied. It is the switch between user and non-user
	 * behaviour in getDetail, getNumber, isUser, canReceiveCalls and others.
	 */
	private int state = STATE_UNDEFINED;
	private long stime;
	private String note;
	private File imageFile;
	/**
	 * Stays -1 until a status arrives; isCustom depends on this default.
	 */
	private int status = -1;
	private int userStatus;
	private long sttime;
	private boolean owner;
	
	/**
	 * Holds every incoming key that setProperty does not consume into a field, under its exact
	 * key.
	 */
	private Map properties;
	/**
	 * User details come from the "info" map and custom details from "usinfo" or "contacts". Both
	 * lists are rebuilt wholesale by the build methods and edited in place by the set and add
	 * methods.
	 */
	private List<Detail> userDetails = new Vector<Detail>();
	private List<Detail> customDetails = new Vector<Detail>();
	
	/**
	 * Transient, so it is absent after deserialization; readObject recreates it empty.
	 */
	private transient Set<ContactEventListener> listeners = new HashSet<ContactEventListener>();
	/**
	 * Conference fields are transient and are reset by setState whenever the new state is below
	 * STATE_DIALING.
	 */
	private transient String conferenceStatus;
	private transient int conferenceState;
	private String countryCode;
	private String localid; // contact id in local contacts source
	/**
	 * -1 until set through the "imgdate" key or setImageTimestamp.
	 */
	private long imgdate = -1;
	/**
	 * Taken from the "hash" key. calculateHash computes a value but does not store it here.
	 */
	private long hash;
	
	private List<Activity> activities = new Vector<Activity>();
	private List<String> tags = new Vector<String>();
	
	/**
	 * Default deserialization leaves the transient listener set null, so it is recreated here.
	 * activities and tags may be null when the stream lacks them, so they are replaced by empty
	 * lists. A stored status value of 6 is read back as 20.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		listeners = new HashSet<ContactEventListener>();
		if (activities == null) activities = new Vector<Activity>();
		if (tags == null) tags = new Vector<String>();
		if (status == 6)
			status = 20;
	}
	
	protected ContactInfo() 
	{
		this.properties = new HashMap();
	}
	
	/**
	 * The id serves as both user id and number; properties start empty.
	 */
	protected ContactInfo(String uid) 
	{
		this.userid = uid;
		this.number = uid;
		this.properties = new HashMap();
	}
	
	protected ContactInfo(Map map) 
	{
		this(map, false);
	}
	
	/**
	 * Removes "userid" from the map before the remaining entries are applied.
	 */
	protected ContactInfo(Map map, boolean owner) 
	{
		this((String)map.remove("userid"), map, owner);
	}
	
	protected ContactInfo(String uid, Map map) 
	{
		this(uid, map, false);
	}
	
	/**
	 * Order matters: owner and userid are assigned before any Detail is built, because Detail's
	 * constructor (reached through setProperty("info")) reads both for its editable and uid flags.
	 * Keys read with remove are taken out of the caller's map, so the final loop applies only what
	 * is left. "id" and "ext" are read with get, so they still pass through setProperty: "id" sets
	 * the field again, and "ext" is stored as a property.
	 */
	protected ContactInfo(String uid, Map map, boolean owner) 
	{
		this.owner = owner;
		this.userid = uid;
		// An empty user id is treated as no user id.
		if("".equals(userid))
		{
			this.userid = null;
		}
		
		Object obj = map.get("id");
		// Falls back to "oid" when "id" is absent; "oid" itself stays in the map and ends up as a
		// property.
		if(obj == null)
			obj = map.get("oid");
		this.id = (String)obj;
		
		// A non-Integer status is ignored, and the -1 default stays.
		obj = map.remove("status");
		if(obj instanceof Integer)
			status = (Integer)obj;
		
		obj = map.remove("sttime");
		// Any Number is accepted, so Integer and Long timestamps both work.
		if(obj != null)
			sttime = ((Number)obj).longValue();
		
		// A non-Integer state leaves STATE_UNDEFINED, and with it the non-user behaviour.
		obj = map.remove("state");
		if(obj instanceof Integer)
			state = (Integer)obj;
		
		obj = map.remove("stime");
		if(obj != null)
			stime = ((Number)obj).longValue();
		
		obj = map.remove("note");
		if(obj != null)
			note = (String)obj;
		
		obj = map.remove("extid");
		if(obj != null)
			localid = (String)obj;
		
		obj = map.remove("imgdate");
		if(obj != null)
			imgdate = ((Number)obj).longValue();
		
		obj = map.remove("hash");
		if(obj != null)
			hash = ((Number)obj).longValue();
		
		// Without "ext", a user contact uses its user id and a non-user contact the first phone
		// detail found at this point.
		number = (String)map.get("ext");
		if(number == null)
		{
			if(state == STATE_UNDEFINED)
			{
				List phones = getPhoneDetails();
				if(!phones.isEmpty())
					number = phones.get(0).toString();
			}
			else
				number = userid;
		}
		
		// Created here, after the fields, so that setProperty in the loop below stores into a
		// fresh map.
		properties = new HashMap();
		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			Object val = map.get(key);
			
			setProperty(key, val);
		}
	}
	
	/**
	 * Clears and rebuilds the user details from the map. A List value yields one Detail per
	 * element under the same key, and a "tags" entry is parsed through its toString into tags.
	 * Details get the three-argument constructor with true, which makes them editable only when
	 * owner is set.
	 */
	protected void buildUserDetails(Map map) 
	{
		userDetails.clear();
		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			Object obj = map.get(key);
			if(key.equals("tags"))
			{
				setTags(obj.toString());
			}
			else if(obj instanceof List)
			{
				List array = (List)obj;
				if(key.equals("tags"))
				{
					setTags(array);
				}
				else
				{
					for(int i = 0; i < array.size(); i++)
					{
						userDetails.add(new Detail(key, array.get(i), true));
					}
				}
			}
			else
			{
				userDetails.add(new Detail(key, obj, true));
			}
		}
	}
	
	/**
	 * Clears and rebuilds the custom details. They are created with the two-argument Detail
	 * constructor, so they are editable except a Tags label on a user contact. A List under "tags"
	 * replaces tags directly, while a non-list "tags" value becomes an ordinary detail.
	 */
	protected void buildCustomDetails(Map map) 
	{
		customDetails.clear();
		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			Object obj = map.get(key);
			if(obj instanceof List)
			{
				List array = (List)obj;
				if(key.equals("tags"))
				{
					setTags(array);
				}
				else
				{
					for(int i = 0; i < array.size(); i++)
					{
						customDetails.add(new Detail(key, array.get(i)));
					}
				}
			}
			else
			{
				customDetails.add(new Detail(key, obj));
			}
		}
	}
	
	/**
	 * Updates or adds each entry through setUserDetail. Other user details are left in place,
	 * unlike buildUserDetails, which clears first.
	 */
	protected void updateUserDetails(Map map) 
	{
		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			Object value = map.get(key);
			setUserDetail(key, value);
		}
	}
	
	/**
	 * Rebuilds custom details from the stored "usinfo" map, dropping any changes made to
	 * customDetails since that map was set.
	 */
	public void restoreCustomDetails()
	{
		Map usinfo = (Map)properties.get("usinfo");
		if(usinfo != null)
			buildCustomDetails(usinfo);
	}
	
	public void addListener(ContactEventListener cel)
	{
		listeners.add(cel);
	}
	
	public void removeListener(ContactEventListener cel)
	{
		listeners.remove(cel);
	}
	
	public File getImageFile()
	{
		return imageFile;
	}
	
	/**
	 * Tries, in order, the "name" property, the display name, the first and last name, the login
	 * user detail and the "login" property. An empty string counts as missing, and the result is
	 * never null.
	 */
	public String getName()
	{
		String name = (String)properties.get("name");
		if(name == null || name.length() == 0)
			name = getDisplayName();
		if(name == null || name.length() == 0)
			name = getFullName();
		if(name == null || name.length() == 0)
		{
			Detail detail = getUserDetail(LOGIN);
			if(detail != null)
				name = detail.toString();
		}
		if(name == null || name.length() == 0)
			name = (String)properties.get(LOGIN);
		if(name == null)
			name = "";
		return name;
	}
	
	/**
	 * getFirstNameDetail and getLastNameDetail never return null, but their values can be. For
	 * example, "Ann" and "Lee" give "Ann Lee", only "Lee" gives "Lee", and neither gives null.
	 */
	public String getFullName()
	{
		String name = null;
		String firstName = (String)getFirstNameDetail().value;
		String lastName = (String)getLastNameDetail().value;
		if(firstName != null && firstName.length() > 0)
		{
			name = firstName;
			if(lastName != null && lastName.length() > 0)
				name += " " + lastName;
		}
		else if(lastName != null && lastName.length() > 0)
		{
			name = lastName;
		}
		return name;
	}

	public String getFirstName()
	{
		return (String)getFirstNameDetail().value;
	}
	
	public String getLastName()
	{
		return (String)getLastNameDetail().value;
	}
	
	/**
	 * The property wins unless it is null or empty; may still return null or an empty string.
	 */
	public String getDisplayName()
	{
		String name = (String)properties.get(DISPLAYNAME);
		if(name == null || name.length() == 0)
		{
			Detail detail = getUserDetail(DISPLAYNAME);
			if(detail != null)
				name = detail.toString();
		}
		return name;
	}
	
	/**
	 * A case-insensitive prefix match against the name property, first name, last name, display
	 * name and login detail. For example, the filter "sm" matches the last name "Smith" but not
	 * the first name "Asmund". filter must not be null.
	 */
	public boolean matches(String filter)
	{
		String name = (String)properties.get("name");
		if(name != null && name.toLowerCase().startsWith(filter.toLowerCase()))
			return true;
		
		String firstName = (String)getFirstNameDetail().value;
		if(firstName != null && firstName.toLowerCase().startsWith(filter.toLowerCase()))
			return true;
		
		String lastName = (String)getLastNameDetail().value;
		if(lastName != null && lastName.toLowerCase().startsWith(filter.toLowerCase()))
			return true;
		
		name = getDisplayName();
		if(name != null && name.toLowerCase().startsWith(filter.toLowerCase()))
			return true;
		
		Detail detail = getUserDetail(LOGIN);
		if(detail != null)
		{
			name = detail.toString();
			if(name != null && name.toLowerCase().startsWith(filter.toLowerCase()))
				return true;
		}
		return false;
	}
	
	/**
	 * Joins country and city as "Country, City". Either part alone is returned as is, and null
	 * when both are empty.
	 */
	public String getLocation()
	{
		String name = null;
		Detail countryDetail = getUserDetail(COUNTRY);
		Detail cityDetail = getUserDetail(CITY);
		String country = countryDetail != null? (String)countryDetail.value: null;
		String city = cityDetail != null? (String)cityDetail.value: null;
		if(country != null && country.length() > 0)
		{
			name = country;
			if(city != null && city.length() > 0)
				name += ", " + city;
		}
		else if(city != null && city.length() > 0)
		{
			name = city;
		}
		return name;
	}
	
	/**
	 * Reads the "created" user detail as epoch milliseconds and formats it as a medium date in the
	 * default locale; returns an empty string when absent.
	 */
	public String getCreated()
	{
		Detail detail = getUserDetail("created");
		if(detail == null)
			return "";
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number)detail.getValue()).longValue()));
	}
	
	/**
	 * The property wins over the user detail. Number values are formatted as a medium date; any
	 * other value is returned through toString.
	 */
	public String getBirthday()
	{
		Object obj = properties.get(BIRTHDAY);
		if(obj == null)
		{
			Detail detail = getUserDetail(BIRTHDAY);
			if(detail == null)
				return null;
			obj = detail.getValue();
		}
		if(obj instanceof Number)
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number)obj).longValue()));
		return obj.toString();
	}

	/**
	 * Reads only the user detail, never the property, and needs a Number value.
	 */
	public Date getBirthdayDate()
	{
		Detail detail = getUserDetail(BIRTHDAY);
		if(detail == null)
			return null;
		return new Date(((Number)detail.getValue()).longValue());
	}
	
	/**
	 * Stores epoch milliseconds, the form getBirthdayDate and Detail.toString read back. A newly
	 * added detail is editable only for owner.
	 */
	public void setBirthdayDate(Date date)
	{
		Detail detail = getUserDetail(BIRTHDAY);
		if(detail == null)
		{
			detail = new Detail(BIRTHDAY, date.getTime(), true);
			userDetails.add(detail);
		}
		else
		{
			detail.setValue(date.getTime());
		}
	}
	
	/**
	 * A Number property wins. Otherwise the user detail, which must hold a Number, is used, and
	 * the result is 0 when neither exists.
	 */
	public int getGenderValue()
	{
		Object obj = properties.get(GENDER);
		if(obj instanceof Number)
			return ((Number)obj).intValue();
		Detail detail = getUserDetail(GENDER);
		if(detail == null)
			return 0;
		return ((Number)detail.getValue()).intValue();
	}
	
	public void setGenderValue(int value)
	{
		Detail detail = getUserDetail(GENDER);
		if(detail == null)
		{
			detail = new Detail(GENDER, value, true);
			userDetails.add(detail);
		}
		else
		{
			detail.setValue(value);
		}
	}
	
	/**
	 * The property wins over the user detail; returns null when neither exists. getLanguage below
	 * follows the same order.
	 */
	public String getCountry()
	{
		Object obj = properties.get(COUNTRY);
		if(obj != null)
			return obj.toString();
		
		Detail detail = getUserDetail(COUNTRY);
		if(detail == null)
			return null;
		return detail.toString();
	}
	
	public void setCountry(String value)
	{
		setUserDetail(COUNTRY, value);
	}
	
	public String getLanguage()
	{
		Object obj = properties.get(LANGUAGE);
		if(obj != null)
			return obj.toString();
		
		Detail detail = getUserDetail(LANGUAGE);
		if(detail == null)
			return null;
		return detail.toString();
	}
	
	public void setLanguage(String value)
	{
		setUserDetail(LANGUAGE, value);
	}
	
	/**
	 * Returns the first available of: the "group" property; the Organization, JobTitle or About
	 * custom detail; the first phone; the first email; or the first activity as "type: channel".
	 * Returns null when none exist.
	 */
	public String getDescription()
	{
		String name = (String)properties.get("group");
		if(name != null)
			return name;
		
		Detail detail = getCustomDetail(ORGANIZATION);
		if(detail != null)
			return detail.toString();
		detail = getCustomDetail(JOBTITLE);
		if(detail != null)
			return detail.toString();
		detail = getCustomDetail(ABOUT);
		if(detail != null)
			return detail.toString();
		List details = getPhoneDetails();
		if(!details.isEmpty())
			return details.get(0).toString();
		details = getEmailDetails();
		if(!details.isEmpty())
			return details.get(0).toString();
		if(!activities.isEmpty())
			return activities.get(0).getType() + ": " + activities.get(0).getChannel();
		return null;
	}
	
	/**
	 * Non-user contacts get their About custom detail, or a new empty one that is not added to the
	 * list. User contacts get a Detail under USERID, which the Detail constructor never marks
	 * editable.
	 */
	public Detail getDescriptionDetail()
	{
		Detail detail;
		if(state == STATE_UNDEFINED)
		{
			detail = getCustomDetail(ABOUT);
			if(detail == null)
				detail = new Detail(ABOUT, "");
		}
		else
		{
			detail = new Detail(USERID, userid, true);
		}
		return detail;
	}
	
	public Detail getFirstNameDetail()
	{
		return getDetail(FIRSTNAME);
	}
	
	public Detail getLastNameDetail()
	{
		return getDetail(LASTNAME);
	}
	
	/**
	 * Always returns a new list: a copy of a List property, the single value wrapped, or empty
	 * when the key is missing.
	 */
	public List getList(String key)
	{
		List list = new Vector();
		Object obj = properties.get(key);
		if(obj instanceof List)
		{
			List value = (List)obj;
			for(int i = 0; i < value.size(); i++)
			{
				list.add(value.get(i));
			}
		}
		else if(obj != null)
		{
			list.add(obj);
		}
		return list;
	}
	
	/**
	 * Returns the live map, so changes through it skip setProperty's field routing.
	 */
	public Map getProperties()
	{
		return properties;
	}
	
	public Object getProperty(String key)
	{
		return properties.get(key);
	}
	
	/**
	 * Returns a Map property as stored, or wraps any other value as {key: value}; returns null
	 * when missing.
	 */
	protected Map getPropertiesMap(String key)
	{
		Object obj = properties.get(key);
		if(obj == null)
			return null;
		
		if(obj instanceof Map)
			return (Map)obj;
		
		Map map = new HashMap();
		map.put(key, obj);
		return map;
	}
	
	/**
	 * Returns a List property itself rather than a copy, or a new one-element list for other
	 * values; returns null when missing.
	 */
	protected List getPropertiesList(String key)
	{
		Object obj = properties.get(key);
		if(obj == null)
			return null;
		
		if(obj instanceof List)
			return (List)obj;
		
		List list = new Vector();
		list.add(obj);
		return list;
	}
	
	/**
	 * Login property first, then the login user detail, then getName, so the result is never null.
	 */
	public String getUsername()
	{
		String login = (String)properties.get(LOGIN);
		if(login == null)
		{
			Detail detail = getUserDetail(LOGIN);
			if(detail != null)
				login = detail.toString();
		}
		if(login == null)
			login = getName();
		return login;
	}
	
	/**
	 * Raw "props" entries; getUserInfoDetails turns them into Details.
	 */
	public List<Map> getUserInfo()
	{
		return (List)properties.get("props");
	}
	
	public List<Detail> getUserInfoDetails()
	{
		return getUserInfoDetails(null);
	}
	
	/**
	 * Keeps an entry when either its "lang" or the requested language is null, or when they are
	 * equal. The label falls back to the "image" entry, and the text becomes the value. Returns
	 * null, not an empty list, when there are no props.
	 */
	public List<Detail> getUserInfoDetails(String language)
	{
		List<Map> ui = (List)properties.get("props");
		if(ui == null || ui.isEmpty())
			return null;
		List<Detail> details = new ArrayList<Detail>();
		for(int i = 0; i < ui.size(); i++)
		{
			Map det = ui.get(i);
			String lang = (String)det.get("lang");
			if(lang == null || language == null || lang.equals(language))
			{
				String label = (String)det.get("label");
				if(label == null)
					label = (String)det.get("image");
				String text = (String)det.get("text");
				Detail detail = new Detail(label, text);
				details.add(detail);
			}
		}
		return details;
	}
	
	public List<Detail> getUserDetails()
	{
		return userDetails;
	}
	
	/**
	 * Returns every user detail whose label equals key ignoring case, in list order.
	 */
	public List getUserDetails(String key)
	{
		Vector list = new Vector();
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(key.equalsIgnoreCase(detail.getLabel()))
				list.add(detail);
		}
		return list;
	}
	
	/**
	 * Tags is served from the tags list through getTagsDetail rather than from userDetails.
	 * Otherwise returns the first label match ignoring case, or null.
	 */
	public Detail getUserDetail(String key)
	{
		if(key.equals(TAGS))
			return getTagsDetail();
		
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(key.equalsIgnoreCase(detail.getLabel()))
				return detail;
		}
		return null;
	}
	
	/**
	 * A Tags key is parsed into the tags list. Otherwise the first matching detail gets the new
	 * value, or a new detail is appended that is editable only for owner.
	 */
	public void setUserDetail(String key, Object value)
	{
		if(key.equals(TAGS))
		{
			setTags(value.toString());
			return;
		}
		Detail detail = getUserDetail(key);
		if(detail == null)
		{
			detail = new Detail(key, value, true);
			userDetails.add(detail);
		}
		else
		{
			detail.setValue(value);
		}
	}
	
	/**
	 * checkUpdate recomputes the normalized phone number in case the value changed after the
	 * Detail was built.
	 */
	public void addUserDetail(Detail detail)
	{
		detail.checkUpdate();
		userDetails.add(detail);
	}
	
	/**
	 * Appends without checking for an existing label, so duplicates are possible.
	 */
	public void addUserDetail(String key, Object value)
	{
		Detail detail = new Detail(key, value);
		userDetails.add(detail);
	}
	
	public void removeUserDetail(Detail detail)
	{
		userDetails.remove(detail);
	}
	
	/**
	 * Adopts the caller's list itself; later changes to either list affect both.
	 */
	public void setUserDetails(List<Detail> details)
	{
		userDetails = details;
	}
	
	public List<Detail> getCustomDetails()
	{
		return customDetails;
	}
	
	public List<Detail> getUserDetailList()
	{
		return userDetails;
	}
	
	public void setCustomDetails(List<Detail> details)
	{
		customDetails = details;
	}
	
	/**
	 * Removes from the end so that removals do not shift indices still to be visited, then appends
	 * one detail per value. For example, the key "Phone" with two values replaces all Phone
	 * details with two new ones.
	 */
	public void setCustomDetails(String key, List details)
	{
		for(int i = customDetails.size() - 1; i >= 0; i--)
		{
			Detail detail = customDetails.get(i);
			if(key.equalsIgnoreCase(detail.getLabel()))
				customDetails.remove(i);
		}
		for(int i = 0; i < details.size(); i++)
		{
			addCustomDetail(key, details.get(i));
		}
	}
	
	public List getCustomDetails(String key)
	{
		Vector list = new Vector();
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(key.equalsIgnoreCase(detail.getLabel()))
				list.add(detail);
		}
		return list;
	}
	
	/**
	 * Returns the first label match ignoring case, or null.
	 */
	public Detail getCustomDetail(String key)
	{
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(key.equalsIgnoreCase(detail.getLabel()))
				return detail;
		}
		return null;
	}
	
	/**
	 * New custom details created here are editable only for owner, unlike those from
	 * addCustomDetail(String, Object).
	 */
	public void setCustomDetail(String key, Object value)
	{
		Detail detail = getCustomDetail(key);
		if(detail == null)
		{
			detail = new Detail(key, value, true);
			customDetails.add(detail);
		}
		else
		{
			detail.setValue(value);
		}
	}
	
	/**
	 * Never returns null. A property under the lower-cased key wins. A non-user contact then
	 * prefers its custom detail and a user contact its user detail, falling back to the other when
	 * the first is missing or empty. When nothing matches, an empty Detail is returned that is not
	 * stored in either list.
	 */
	private Detail getDetail(String key)
	{
		String name = (String)properties.get(key.toLowerCase());
		if(name != null)
			return new Detail(key, name, true);
		
		Detail detail;
		if(state == STATE_UNDEFINED)
		{
			detail = getCustomDetail(key);
			if(detail == null || detail.toString().equals(""))
				detail = getUserDetail(key);
		}
		else
		{
			detail = getUserDetail(key);
			if(detail == null || detail.toString().equals(""))
				detail = getCustomDetail(key);
		}
		if(detail == null)
			detail = new Detail(key, null, state != STATE_UNDEFINED);
		return detail;
	}
	
	/**
	 * Rebuilt on every call and never stored; for example, tags [a, b] give the value "#a #b ".
	 */
	public Detail getTagsDetail()
	{
		String str = "";
		for(int i = 0; i < tags.size(); i++)
		{
			str += "#" + tags.get(i) + " ";
		}
		return new Detail(TAGS, str);
	}
	
	/**
	 * Non-user contacts read custom details and user contacts read user details; may return null.
	 */
	public Detail getPrefix()
	{
		return state == STATE_UNDEFINED? getCustomDetail(PREFIX): getUserDetail(PREFIX);
	}
	
	public Detail getSuffix()
	{
		return state == STATE_UNDEFINED? getCustomDetail(SUFFIX): getUserDetail(SUFFIX);
	}
	
	/**
	 * Matches labels containing "phone" or "mobile" in any case, user details first.
	 * getEmailDetails and getFaxDetails below work the same way for "email" and "fax".
	 */
	public List<Detail> getPhoneDetails()
	{
		Vector list = new Vector();
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("phone") || label.contains("mobile"))
				list.add(detail);
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("phone") || label.contains("mobile"))
				list.add(detail);
		}
		return list;
	}
	
	public List<Detail> getEmailDetails()
	{
		Vector list = new Vector();
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("email"))
				list.add(detail);
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("email"))
				list.add(detail);
		}
		return list;
	}
	
	public List<Detail> getFaxDetails()
	{
		Vector list = new Vector();
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("fax"))
				list.add(detail);
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("fax"))
				list.add(detail);
		}
		return list;
	}
	
	public List<Detail> getMessengerDetails()
	{
		Vector list = new Vector();
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			String label = detail.getLabel();
			for(int j = 0; j < MESSENGER_KEYS.length; j++)
			{
				if(label.equals(MESSENGER_KEYS[j]))
				{
					list.add(detail);
					break;
				}
			}
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			for(int j = 0; j < MESSENGER_KEYS.length; j++)
			{
				if(label.equalsIgnoreCase(MESSENGER_KEYS[j]))
				{
					list.add(detail);
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * Only custom details count. "web" is a substring match, so BusinessWeb qualifies, while SIP
	 * must match whole.
	 */
	public List<Detail> getCustomContacts()
	{
		List<Detail> list = new Vector<Detail>();
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("phone") || label.contains("mobile") ||
					label.contains("email") || label.contains("fax") ||
					label.contains("web") || label.equalsIgnoreCase(SIP))
				list.add(detail);
		}
		return list;
	}
	
	/**
	 * A user contact with a number returns it. Otherwise the first mobile in user details wins,
	 * then the first phone there. Custom details are searched only when user details have neither,
	 * so a user Phone beats a custom Mobile.
	 */
	public String getPrimaryPhoneNumber()
	{
		if(number != null && state != STATE_UNDEFINED)
			return number;
		
		String phone = null;
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("mobile"))
				return detail.toString();
			if(label.contains("phone") && phone == null)
				phone = detail.toString();
		}
		if(phone != null)
			return phone;
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			String label = detail.getLabel().toLowerCase();
			if(label.contains("mobile"))
				return detail.toString();
			if(label.contains("phone") && phone == null)
				phone = detail.toString();
		}
		return phone;
	}
	
	/**
	 * Any email user detail wins. Among custom details, BusinessEmail returns at once; otherwise
	 * the last email seen is returned, e.g. [Email a, PrivateEmail b] gives b.
	 */
	public String getPrimaryEmail()
	{
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(detail.isEmail())
				return detail.toString();
		}
		String email = null;
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(detail.isEmail())
			{
				String label = detail.getLabel().toLowerCase();
				if(label.equals(BUSINESSEMAIL.toLowerCase()))
					return detail.toString();
				email = detail.toString();
			}
		}
		return email;
	}
	
	public void addCustomDetail(Detail detail)
	{
		detail.checkUpdate();
		customDetails.add(detail);
	}
	
	public void addCustomDetail(String key, Object value)
	{
		Detail detail = new Detail(key, value);
		customDetails.add(detail);
	}
	
	/**
	 * When the removed detail held the user id, the contact loses its userid too. If it was a
	 * phone equal to number, number is cleared as well.
	 */
	public void removeCustomDetail(Detail detail)
	{
		customDetails.remove(detail);
		if(detail.uid)
		{
			userid = null;
			if(detail.phone)
			{
				if(detail.toString().equals(number))
					number = null;
			}
		}
	}
	
	/**
	 * Requires a defined state and a "kind" that is absent or "user".
	 */
	public boolean isUser()
	{
		String kind = (String)properties.get("kind");
		return state != STATE_UNDEFINED && (kind == null || "user".equals(kind));
	}
	
	public boolean isPhone()
	{
		return "phone".equals(properties.get("kind"));
	}
	
	public boolean isCustom()
	{
		return state == STATE_UNDEFINED && status == -1;
	}
	
	public boolean isLocal()
	{
		return localid != null;
	}
	
	public boolean isAdmin()
	{
		return userStatus == STATUS_USER_ADMIN;
	}
	
	public boolean isChatbot()
	{
		return userStatus == STATUS_APPLICATION;
	}
	
	public boolean isSystem()
	{
		return userStatus == STATUS_APPLICATION_ADMIN || userStatus == STATUS_SYSTEM_ADMIN;
	}
	
	/**
	 * False until at least one property is stored.
	 */
	public boolean isValid()
	{
		return !properties.isEmpty();
	}
	
	public int getState()
	{
		return state;
	}
	
	public long getStateTimestamp()
	{
		return stime;
	}
	
	public String getNote()
	{
		return note;
	}

	public int getStatus()
	{
		return status;
	}
	
	public long getStatusTimestamp()
	{
		return sttime;
	}
	
	public int getUserStatus()
	{
		return userStatus;
	}
	
	/**
	 * Prefers the global id and falls back to the local source id.
	 */
	public String getId()
	{
		return this.id != null? this.id: this.localid;
	}
	
	public String getGlobalId()
	{
		return this.id;
	}
	
	public String getLocalId()
	{
		return this.localid;
	}
	
	public String getUserID()
	{
		return this.userid;
	}
	
	/**
	 * Falls back to the display text, so the result is never null (toString returns "" at worst).
	 */
	public String getUserId()
	{
		return this.userid != null? this.userid: toString();
	}
	
	/**
	 * For a user contact with a number, that number; otherwise the first phone detail, and finally
	 * the user id, which may be null.
	 */
	public String getNumber()
	{
		if(number != null && state != STATE_UNDEFINED)
			return number;
		
		List phones = getPhoneDetails();
		if(!phones.isEmpty())
			return phones.get(0).toString();
		return userid;
	}
	
	
	/**
	 * Listener exceptions are caught, so each remaining listener is still called.
	 */
	public void setImageFile(File file)
	{
		this.imageFile = file;
		
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
			try{ itr.next().imageLoaded(this); }catch(Exception e){};
	}
	
	protected void setGlobalId(String id)
	{
		this.id = id;
	}
	
	/**
	 * A user contact without a number takes the id as its number.
	 */
	protected void setUserId(String id)
	{
		this.userid = id;
		if(this.state != STATE_UNDEFINED && this.number == null)
			this.number = id;
	}
	
	protected void setUserStatus(int ustatus)
	{
		this.userStatus = ustatus;
	}
	
	public void setNumber(String number)
	{
		this.number = number;
	}
	
	public void setName(String name)
	{
		properties.put("name", name);
	}
	
	/**
	 * Fields consumed here are id, state, note, status, sttime, stime and ustatus; those keys
	 * return early and never enter properties. info, usinfo, contacts, tags and imgdate are
	 * processed and also stored. Any other key is stored unchanged.
	 */
	public void setProperty(String key, Object value)
	{
		// A null value removes the key from properties, but it never clears a field.
		if(value == null)
		{
			properties.remove(key);
			return;
		}
		
		if(key.equals("userid"))
		{
			return;
		}
		else if(key.equals("id"))
		{
			this.id = (String)value;
			return;
		}
		else if(key.equals("state"))
		{
			// Goes through setState, so listeners hear stateChanged even while the constructor
			// runs (the set is empty then).
			setState((Integer)value);
			return;
		}
		else if(key.equals("note"))
		{
			note = (String)value;
			return;
		}
		else if(key.equals("status"))
		{
			setStatus((Integer)value);
			return;
		}
		else if(key.equals("sttime"))
		{
			sttime = ((Number)value).longValue();
			return;
		}
		else if(key.equals("stime"))
		{
			stime = ((Number)value).longValue();
			return;
		}
		else if(key.equals("ustatus"))
		{
			userStatus = (Integer)value;
			return;
		}
		else if(key.equals("info"))
		{
			buildUserDetails((Map)value);
		}
		else if(key.equals("usinfo"))
		{
			buildCustomDetails((Map)value);
		}
		else if(key.equals("contacts"))
		{
			buildCustomDetails((Map)value);
		}
		else if(key.equals("tags"))
		{
			setTags(value.toString());
		}
		else if(key.equals("imgdate"))
		{
			imgdate = ((Number)value).longValue();
		}
		properties.put(key, value);
	}
	
	/**
	 * Strips one pair of enclosing brackets and splits on '#', space and comma. For example, "[a,
	 * b]" and "#a #b" both give [a, b]. Replaces existing tags.
	 */
	public void setTags(String ts)
	{
		tags.clear();
		if(ts.startsWith("["))
			ts = ts.substring(1, ts.length() - 1);
		StringTokenizer stz = new StringTokenizer(ts, "# ,");
		while(stz.hasMoreTokens())
		{
			String tag = stz.nextToken().trim();
			if(tag.length() > 0)
				tags.add(tag);
		}
	}
	
	/**
	 * Adopts the caller's list itself instead of copying it.
	 */
	public void setTags(List<String> tags)
	{
		System.err.println("NEW CONTACTINFO setTags=" + tags);
		this.tags = tags;
	}
	
	/**
	 * Returns the live list.
	 */
	public List<String> getTags()
	{
		System.err.println("NEW CONTACTINFO etTags=" + tags);
		return tags;
	}
	
   public void setLawfulBase(int lawfulBase)
   {
      properties.put("consent", lawfulBase);
   }
   
   /**
    * Returns 0 when "consent" has never been set.
    */
   public int getLawfulBase()
   {
      Integer lawfulBase = (Integer)properties.get("consent");
      if (lawfulBase == null)
      {
         lawfulBase = 0;
      }
      return lawfulBase;
   }
   
   public boolean hasLawfulBaseDoc()
   {
      return properties.get("consby") != null;
   }

	/**
	 * Applies each entry through setProperty. A non-user contact without a number then takes its
	 * first phone detail, and dataChanged is sent once, with listener exceptions caught.
	 */
	protected void updateProperties(Map map)
	{
		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			Object value = map.get(key);
			
			setProperty(key, value);
		}

		if(state == STATE_UNDEFINED && number == null)
		{
			List phones = getPhoneDetails();
			if(!phones.isEmpty())
				number = phones.get(0).toString();
		}

		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
			try{ itr.next().dataChanged(this); }catch(Exception e){};
	}
	
	/**
	 * Replaces all custom details from the map, then sends dataChanged to each listener.
	 */
	protected void setCustomDetails(Map values)
	{
		buildCustomDetails(values);
		
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
		{
			ContactEventListener cel = itr.next();
			cel.dataChanged(this);
		}
	}
	
	/**
	 * Conference data is cleared before listeners run, so stateChanged handlers see it already
	 * reset.
	 */
	protected void setState(int state)
	{
		this.state = state;
		if(state < STATE_DIALING)
		{
			conferenceState = 0;
			conferenceStatus = null;
		}
	
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
		{
			ContactEventListener cel = itr.next();
			cel.stateChanged(this);
		}
	}
	
	protected void setStateTime(long stime)
	{
		this.stime = stime;
	}
	
	protected void setNote(String note)
	{
		this.note = note;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
		
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
		{
			ContactEventListener cel = itr.next();
			cel.statusChanged(this);
		}
	}
	
	protected void setConferenceStatus(String status)
	{
		conferenceStatus = status;
	}
	
	public String getConferenceStatus()
	{
		return conferenceStatus;
	}
	
	/**
	 * Reported through stateChanged; there is no separate conference callback.
	 */
	protected void setConferenceState(int state)
	{
		conferenceState = state;
	
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
		{
			ContactEventListener cel = itr.next();
			cel.stateChanged(this);
		}
	}
	
	public int getConferenceState()
	{
		return conferenceState;
	}
	
	/**
	 * Contacts carrying any "kind" property, even "user", cannot be deleted.
	 */
	public boolean canBeDeleted()
	{
		return !properties.containsKey("kind");
	}
	
	/**
	 * Reads as (no kind and a defined state) or kind "user" or at least one messenger detail.
	 */
	public boolean canReceiveMessages()
	{
		String kind = (String)getProperty("kind");
		return kind == null && state != STATE_UNDEFINED || "user".equals(kind) || !getMessengerDetails().isEmpty();
	}
	
	public boolean canReceiveCalls()
	{
		return number != null && state != STATE_UNDEFINED || !getPhoneDetails().isEmpty();
	}
	
	public boolean canReceiveVideoCalls()
	{
		return state != STATE_UNDEFINED;
	}
	
	/**
	 * A missing pmask allows everything. Otherwise the given bit must be set, e.g. pmask 0x14
	 * allows the 0x4 and 0x10 checks but not 0x20.
	 */
	protected boolean canCallPickup()
	{
		Integer pmask = (Integer)getProperty("pmask");
		return pmask == null || (pmask & 0x4) != 0;
	}

	protected boolean canCallBargein()
	{
		Integer pmask = (Integer)getProperty("pmask");
		return pmask == null || (pmask & 0x10) != 0;
	}

	protected boolean canCallMonitor()
	{
		Integer pmask = (Integer)getProperty("pmask");
		return pmask == null || (pmask & 0x20) != 0;
	}

	/**
	 * Needs STATE_RINGING, and an fmask that is absent or has bit 0x40 clear. The two checks below
	 * use STATE_CONNECTED with bits 0x80 and 0x200.
	 */
	protected boolean callPickupAllowed()
	{
		Integer fmask = (Integer)getProperty("fmask");
		return state == STATE_RINGING && (fmask == null || (fmask & 0x40) == 0);
	}

	protected boolean callBargeinAllowed()
	{
		Integer fmask = (Integer)getProperty("fmask");
		return state == STATE_CONNECTED && (fmask == null || (fmask & 0x80) == 0);
	}

	protected boolean callMonitorAllowed()
	{
		Integer fmask = (Integer)getProperty("fmask");
		return state == STATE_CONNECTED && (fmask == null || (fmask & 0x200) == 0);
	}
	
   protected long getImageTimestamp()
   {
      return imgdate;
   }

   protected void setImageTimestamp(long imgdate)
   {
      this.imgdate = imgdate;
   }
	
   protected long getHash()
   {
      return hash;
   }

   /**
    * The int hashCode of the display text plus either all custom details (with tags) or only
    * custom phones and emails, widened to long.
    */
   protected long calculateHash(boolean alldata)
   {
      if (alldata)
         return (toString() + getCustomDetailsMap().toString()).hashCode();
      else
         return (toString() + getCustomContactsMap().toString()).hashCode();
   }
   
	protected void setCountryCode(String code)
	{
		this.countryCode = code;
	}
	
	protected String getCountryCode()
	{
		return this.countryCode;
	}
	
	private void setLocalId(String id)
	{
		this.localid = id;
	}
	
	/**
	 * Adds the other contact's custom details that are not present under Detail.equals. The Detail
	 * objects are shared rather than copied and remain inner instances of the other contact.
	 */
	public void updateCustomDetails(ContactInfo contactInfo)
	{
		List<Detail> details = contactInfo.customDetails;
		for(int i = 0; i < details.size(); i++)
		{
			Detail detail = details.get(i);
			if(!customDetails.contains(detail))
				addCustomDetail(detail);
		}
	}
	
	/**
	 * True if any number matches through hasPhoneNumber(String).
	 */
	protected boolean matches(List<String> numbers)
	{
		for(int i = 0; i < numbers.size(); i++)
		{
			if(hasPhoneNumber(numbers.get(i)))
				return true;
		}
		return false;
	}
	
	/**
	 * True if any listed tag is present, compared exactly and case-sensitively.
	 */
	protected boolean hasTag(List<String> list)
	{
		for(int i = 0; i < list.size(); i++)
		{
			if(tags.contains(list.get(i)))
				return true;
		}
		return false;
	}
	
	/**
	 * Object.clone copies field references only, so the clone shares properties, detail lists,
	 * tags, activities and listeners with this contact.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	/**
	 * Falls back from the name to the primary phone, then the primary email, then userid; never
	 * null.
	 */
	public String toString()
	{
		String name = getName();
		if(name == null || name.length() == 0)
			name = getPrimaryPhoneNumber();
		if(name == null || name.length() == 0)
			name = getPrimaryEmail();
		if(name == null || name.length() == 0)
			name = userid;
		if(name == null)
			name = "";
		return name;
	}
	
	/**
	 * Compares getUserId values, which fall back to display text, so contacts without user ids
	 * compare equal when their display text matches.
	 */
	public boolean equals(Object ci)
	{
		if(ci == null || ((ContactInfo)ci).getUserId() == null)
			return false;
		return getUserId().equals(((ContactInfo)ci).getUserId());
	}
	
	/**
	 * Sorts case-insensitively by display text, independent of equals.
	 */
	public int compareTo(Object ci)
	{
		return toString().compareToIgnoreCase(ci.toString());
	}
	
	/**
	 * Checks number exactly first, then every user and custom detail through
	 * Detail.hasPhoneNumber.
	 */
	public boolean hasPhoneNumber(String phone)
	{
		if(phone.equals(number)) return true;
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(detail.hasPhoneNumber(phone))
				return true;
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(detail.hasPhoneNumber(phone))
				return true;
		}
		return false;
	}
	
	public boolean hasPhoneNumber()
	{
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(detail.isPhoneNumber())
				return true;
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(detail.isPhoneNumber())
				return true;
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive comparison with the detail's text.
	 */
	public boolean hasEmail(String email)
	{
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(detail.isEmail() && email.equals(detail.toString()))
				return true;
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(detail.isEmail() && email.equals(detail.toString()))
				return true;
		}
		return false;
	}
	
	public boolean hasEmail()
	{
		for(int i = 0; i < userDetails.size(); i++)
		{
			Detail detail = userDetails.get(i);
			if(detail.isEmail())
				return true;
		}
		for(int i = 0; i < customDetails.size(); i++)
		{
			Detail detail = customDetails.get(i);
			if(detail.isEmail())
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a new list in the reverse of stored order, leaving out activities of type "update".
	 */
	public List<Activity> getActivities()
	{
		List<Activity> list = new ArrayList<Activity>();
		for(int i = activities.size() - 1; i >= 0; i--)
		{
			Activity activity = activities.get(i);
			if(!activity.getType().equals("update"))
				list.add(activity);
		}
		return list;
	}

	protected void addActivities(List<Activity> list)
	{
		for(int i = 0; i < list.size(); i++)
		{
			addActivity(list.get(i));
		}
		
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
		{
			itr.next().dataChanged(this);
		}
	}

	/**
	 * An activity equal to a stored one replaces it at the same position instead of being
	 * appended; either way it receives this contact's userid.
	 */
	protected void addActivity(Activity activity)
	{
		int index = activities.indexOf(activity);
		if(index == -1)
		{
			activities.add(activity);
		}
		else
		{
			activities.set(index, activity);
		}
		activity.setUserId(this.userid);
	}

	/**
	 * Only phone and email details, with no tags entry.
	 */
	protected Map getCustomContactsMap()
	{
		return getDetailsMap(customDetails, true);
	}
	
	/**
	 * Tags are added as the live list under "tags".
	 */
	protected Map getCustomDetailsMap()
	{
		Map map = getDetailsMap(customDetails, false);
		map.put("tags", tags);
		return map;
	}
	
	protected Map getUserDetailsMap()
	{
		Map map = getDetailsMap(userDetails, false);
		map.put("tags", tags);
		return map;
	}
	
	/**
	 * Keys are lower-cased labels. A repeated label turns its value into a Vector, e.g. Phone 1
	 * then PHONE 2 gives "phone" -> [1, 2].
	 */
	private Map getDetailsMap(List<Detail> list, boolean contactsOnly)
	{
		Map map = new HashMap();
		for(int i = 0; i < list.size(); i++)
		{
			Detail detail = list.get(i);
			if(contactsOnly && !(detail.phone || detail.email))
				continue;
			String key = detail.getLabel().toLowerCase();
			Object value = detail.getValue();
			Object obj = map.get(key);
			// repeated labels are collected into a vector
			if(obj instanceof Vector)
			{
				((Vector)obj).add(value);
				value = obj;
			}
			else if(obj != null)
			{
				Vector v = new Vector();
				v.add(obj);
				v.add(value);
				value = v;
			}
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Builds vCard 4.0 text with CRLF line endings. getDetail never returns null, so ORG, TITLE
	 * and URL lines are always written, empty when there is no value.
	 */
	public String toVcard()
	{
		String str = "BEGIN:VCARD\r\nVERSION:4.0\r\n";
		// getName never returns null, but getFullName may; FN then takes the name.
		str += "N:" + getName() + "\r\n";
		str += "FN:" + (getFullName() != null? getFullName(): getName()) + "\r\n";
		Detail detail = getDetail(ORGANIZATION);
		if(detail != null)
			str += "ORG:" + detail + "\r\n";
		detail = getDetail(JOBTITLE);
		if(detail != null)
			str += "TITLE:" + detail + "\r\n";
		List<Detail> emails = getEmailDetails();
		for(int i = 0; i < emails.size(); i++)
			str += "EMAIL;TYPE=INTERNET:" + emails.get(i).toString() + "\r\n";
		List<Detail> phones = getPhoneDetails();
		for(int i = 0; i < phones.size(); i++)
		{
			// Label words become vCard types, e.g. BusinessMobile gives "TEL;TYPE=voice, cell,
			// work". A label starting with "business" takes precedence over one containing
			// "private".
			String label = phones.get(i).label.toLowerCase();
			String tel = "TEL;TYPE=voice";
			if(label.contains("mobile"))
				tel += ", cell";
			if(label.startsWith("business"))
				tel += ", work";
			else if(label.contains("private"))
				tel += ", home";
			tel += ":" + phones.get(i).toString();
			str += tel + "\r\n";
		}
		List<Detail> fax = getFaxDetails();
		for(int i = 0; i < fax.size(); i++)
		{
			String label = fax.get(i).label.toLowerCase();
			String tel = "TEL;TYPE=fax";
			if(label.startsWith("business"))
				tel += ", work";
			else if(label.contains("private"))
				tel += ", home";
			tel += ":" + fax.get(i).toString();
			str += tel + "\r\n";
		}
		detail = getDetail(WEB);
		if(detail != null)
			str += "URL:" + detail + "\r\n";
		
		str += "END:VCARD\r\n";
		return str;
	}
	
	/**
	 * Single-valued labels are offered only while no custom detail carries them; repeatable labels
	 * are always offered. Each entry is a new empty Detail that is not yet stored.
	 */
	public Detail[] getAvailableCustomDetails()
	{
		Vector<Detail> details = new Vector<Detail>();
		if(getCustomDetail(ORGANIZATION) == null)
			details.add(new Detail(ORGANIZATION, ""));
		if(getCustomDetail(DEPARTMENT) == null)
			details.add(new Detail(DEPARTMENT, ""));
		if(getCustomDetail(JOBTITLE) == null)
			details.add(new Detail(JOBTITLE, ""));
		details.add(new Detail(MOBILE, ""));
		details.add(new Detail(BUSINESSMOBILE, ""));
		details.add(new Detail(PRIVATEMOBILE, ""));
		details.add(new Detail(PHONE, ""));
		details.add(new Detail(BUSINESSPHONE, ""));
		details.add(new Detail(PRIVATEPHONE, ""));
		details.add(new Detail(EMAIL, ""));
		details.add(new Detail(BUSINESSEMAIL, ""));
		details.add(new Detail(PRIVATEEMAIL, ""));
		details.add(new Detail(FAX, ""));
		details.add(new Detail(BUSINESSFAX, ""));
		details.add(new Detail(PRIVATEFAX, ""));
		details.add(new Detail(WEB, ""));
		details.add(new Detail(SIP, ""));
		details.add(new Detail("Facebook", ""));
		details.add(new Detail(ADDRESS, ""));
		details.add(new Detail(BUSINESSADDRESS, ""));
		details.add(new Detail(PRIVATEADDRESS, ""));
		if(getCustomDetail(BIRTHDAY) == null)
			details.add(new Detail(BIRTHDAY, ""));
		if(getCustomDetail(LANGUAGE) == null)
			details.add(new Detail(LANGUAGE, ""));
		Detail[] array = new Detail[details.size()];
		details.copyInto(array);
		return array;
	}
	
	/**
	 * A shorter offer list with the same rule: Organization and JobTitle only while absent.
	 */
	public Detail[] getAvailableCustomDetails2()
	{
		Vector<Detail> details = new Vector<Detail>();
		details.add(new Detail(MOBILE, ""));
		details.add(new Detail(PHONE, ""));
		details.add(new Detail(BUSINESSPHONE, ""));
		details.add(new Detail(PRIVATEPHONE, ""));
		details.add(new Detail(EMAIL, ""));
		details.add(new Detail(FAX, ""));
		if(getCustomDetail(ORGANIZATION) == null)
			details.add(new Detail(ORGANIZATION, ""));
		if(getCustomDetail(JOBTITLE) == null)
			details.add(new Detail(JOBTITLE, ""));
		details.add(new Detail(ADDRESS, ""));
		Detail[] array = new Detail[details.size()];
		details.copyInto(array);
		return array;
	}
	
	/**
	 * An inner class, so each Detail reads its contact's userid, owner and isUser when it is
	 * built. equals and compareTo cast their argument to Detail.
	 */
	public class Detail implements Comparable, Serializable
	{
		static final long serialVersionUID = 5938571027415039254L;
		
		/**
		 * The flags and priority are derived from label once, in the constructor; they are not
		 * recomputed if the value changes.
		 */
		String label;
		Object value;
		boolean editable;
		boolean header;
		boolean mobile;
		boolean phone;
		boolean email;
		boolean fax;
		/**
		 * True when the value equalled the contact's userid at construction; setValue then keeps
		 * userid in step.
		 */
		boolean uid;
		int priority;
		/**
		 * The normalized phone number, set only for phone labels and refreshed by checkUpdate.
		 */
		String pn;
		
		protected Detail(String label, Object value)
		{
			this(label, value, false);
		}
		
		/**
		 * The editable argument works inversely. With true, the detail is editable only when the
		 * contact has owner set. With false, it is editable unless the label is Tags on a user
		 * contact, and always when owner is set. A User ID label is never editable.
		 */
		protected Detail(String label, Object value, boolean editable)
		{
			this.label = label;
			this.value = value;
			
			header = label.equalsIgnoreCase(FULLNAME) || label.equalsIgnoreCase(FIRSTNAME) ||
					   label.equalsIgnoreCase(LASTNAME) || label.equalsIgnoreCase(DISPLAYNAME);
			mobile = label.equalsIgnoreCase(MOBILE) ||
						label.equalsIgnoreCase(BUSINESSMOBILE) || label.equalsIgnoreCase(PRIVATEMOBILE);
			phone = mobile ||
						label.equalsIgnoreCase(PHONE) ||
						label.equalsIgnoreCase(BUSINESSPHONE) || label.equalsIgnoreCase(PRIVATEPHONE);
			fax = label.equalsIgnoreCase(FAX) ||
						label.equalsIgnoreCase(BUSINESSFAX) || label.equalsIgnoreCase(PRIVATEFAX);
			email = label.equalsIgnoreCase(EMAIL) || label.equalsIgnoreCase(BUSINESSEMAIL) ||
							label.equalsIgnoreCase(PRIVATEEMAIL);
			uid = value != null && value.equals(userid);
			if(phone)
			{
				// A Map value contributes its "value" entry, which is then normalized by Utils.
				pn = value instanceof Map? String.valueOf(((Map)value).get("value")): value.toString();
				pn = Utils.normalizePhoneNumber(pn);
			}
			Object obj = keys.get(label);
			if(obj != null)
				priority =  (Integer)obj;
			else
				priority = Integer.MAX_VALUE;
			// details coming from the owner are read-only unless this is the owner's own contact
			this.editable = (!editable && (!label.equals(TAGS) || !isUser()) || owner) &&
							!label.equals(USERID);
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public Object getValue()
		{
			return value;
		}
		
		/**
		 * Only the value (and userid, for a uid detail) changes; pn keeps its old number until
		 * checkUpdate runs.
		 */
		public void setValue(Object value)
		{
			this.value = value;
			if(uid)
				userid = (String)value;
		}
		
		public boolean isEditable()
		{
			return editable;
		}
		
		public boolean isHeadInfo()
		{
			return header;
		}
		
		public boolean isMobileNumber()
		{
			return mobile;
		}
		
		public boolean isPhoneNumber()
		{
			return phone;
		}
		
		public boolean isFaxNumber()
		{
			return fax;
		}
		
		public boolean isEmail()
		{
			return email;
		}
		
		protected boolean isUserId()
		{
			return uid;
		}
		
		/**
		 * Matches the exact normalized number, or a number ending in pn when pn is longer than 8
		 * characters. For example, pn "123456789" matches "0049123456789", but an 8-character pn
		 * needs an exact match.
		 */
		protected boolean hasPhoneNumber(String number)
		{
			return phone && (number.equals(pn) || number.endsWith(pn) && pn.length() > 8);
		}
		
		protected void checkUpdate()
		{
			if(phone)
			{
				pn = value instanceof Map? String.valueOf(((Map)value).get("value")): value.toString();
				pn = Utils.normalizePhoneNumber(pn);
			}
		}
		
		/**
		 * Map values show their "value" entry, and numeric Birthday values are formatted as medium
		 * dates.
		 */
		public String toString()
		{
			if(value == null)
				return "";
			else if(value instanceof String)
				return (String)value;
			else if(value instanceof Map)
				return String.valueOf(((Map)value).get("value"));
			else if(label.equalsIgnoreCase(BIRTHDAY))
				return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number)value).longValue()));
			return value.toString();
		}
		
		public int compareTo(Object another)
		{
			if(uid)
				return ((Detail)another).uid? 0: -1;
			Detail det = (Detail)another;
			if(det.uid)
				return 1;
			// A user id detail sorts before everything. Labels listed in KEYS take their index as
			// priority; all other labels share Integer.MAX_VALUE and compare as equal.
			return priority < det.priority? -1: priority == det.priority? 0: 1;
		}
		
		/**
		 * Phones compare by label and normalized number, so "+1 555" and "1555" may match if Utils
		 * normalizes them alike; other details compare by label and display text.
		 */
		public boolean equals(Object another)
		{
			Detail det = (Detail)another;
			return label.equals(det.label) &&
				(phone && pn.equals(det.pn) || !phone && this.toString().equals(det.toString()));
		}
	}
	
	/**
	 * Listeners receive the userid rather than the contact; their exceptions are caught.
	 */
	public void imageUploaded()
	{
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
			try{ itr.next().imageUploaded(this.userid); }catch(Exception e){};
	}
	
	public void imageErrorLoad()
	{
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
			itr.next().imageErrorLoad(this);
	}
	
	/**
	 * Returns the live set, so adding to it registers a listener directly.
	 */
	public Set<ContactEventListener> getListeners()
	{
		return listeners;
	}
	
	/**
	 * Matches through each listener's equals, not identity, ignoring exceptions thrown by equals.
	 */
	public boolean checkListener(ContactEventListener cel)
	{
		if(listeners.isEmpty())
			return false;
		
		Iterator<ContactEventListener> itr = listeners.iterator();
		while(itr.hasNext())
			try
			{ 
				if(itr.next().equals(cel))
					return true; 
			}
			catch(Exception e){};
        return false;
	}
	
}

/*
 * A serializable named group of ContactInfo members plus a property map copied from the source
 * map. Helpers decide whether the group can be called, video-called or messaged, and whether it
 * should be displayed. The map constructor takes the id from "id" or "oid", marks the group
 * permanent when "kind" is present and copies every entry into properties, so getKind reads that
 * same key. Adding a member replaces any equal one.
 */
package smile.cti.client;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ContactGroup implements Serializable {
	static final long serialVersionUID = 4682246824561304601L;

	/**
	 * Ids of built-in groups; shouldBeShown hides the first five listed below, other than
	 * Favorites and WhiteList, whenever they have no members.
	 */
	public final static String NoAuth = "NoAuth";
	public final static String WaitingForAuth = "WaitingForAuth";
	public final static String AuthRequest = "AuthRequest";
	public final static String Authorized = "Authorized";
	public final static String WhiteList = "WhiteList";
	public final static String BlackList = "BlackList";
	public final static String Favorites = "Favorites";
	public final static String Telephones = "Telephones";
	public final static String All = "All";

    //Predefined kinds of groups
    public final static String Users      = "users";
	/**
	 * Kinds accepted by the call checks, which also accept the literal "conference".
	 */
	public final static String Phones     = "phones";
	public final static String Equipment  = "equipment";
    public final static String Selector   = "selector";

    private String id;
    private String name = null;
    private File imageFile;
    private List<ContactInfo> members = new Vector<ContactInfo>();
    /**
     * Always non-null; the no-arg constructor assigns a fresh map again.
     */
    private Map properties = new HashMap();
	private boolean permanent;
	private String sessionid;

	/**
	 * Leaves id and name null, so toString returns null and shouldBeShown returns false.
	 */
	public ContactGroup() {
        properties = new HashMap();
    }
    
    protected ContactGroup(String id) {
		this.id = id;
	}

	/**
	 * The whole map, including id, name and kind, lands in properties as well as in the fields.
	 */
	protected ContactGroup(Map map) {
		id = (String)map.get("id");
		if (id == null) {
			id = (String)map.get("oid");
		}

		name = (String)map.get("name");
		setPermanent(map.get("kind") != null); // groups with a 'kind' property are permanent
		setProperties(map);
	}

    /**
     * Removes only the first equal member and then appends the new object, which moves it to the
     * end. The break right after members.remove keeps the iterator from being used on a changed
     * list.
     */
    public void add(ContactInfo contactInfo) {
        //Delete previous equal contactInfo if it exists, so the contact can be re-added
        Iterator<ContactInfo> itr = members.iterator();
        while (itr.hasNext()) {
            ContactInfo current = itr.next();
            if (current.equals(contactInfo)) {
                members.remove(current);
                break;
            }
        }
		members.add(contactInfo);
    }

    public List<ContactInfo> getMembers() {
        return members;
    }
    
    /**
     * Clears before copying, so passing this group's own getMembers() list leaves the group empty.
     */
    public void setMembers(Collection<ContactInfo> _members) {
        members.clear();
        Iterator<ContactInfo> itr = _members.iterator();
        while (itr.hasNext()) {
            members.add(itr.next());
        }
    }

    public File getImageFile() {
        return imageFile;
    }
    
    public void setImageFile(File f) {
        imageFile = f;
    }

    public void remove(ContactInfo contactInfo) {
        members.remove(contactInfo);
    }
	
	public boolean contains(ContactInfo contact) {
		return members.contains(contact);
	}

    public String getKind() {
        return (String)properties.get("kind");
    }

	public String getId() {
		return id;
	}

	protected void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
    
    /**
     * Compares only the int sums of member user id hash codes, ignoring order and size, so any two
     * collections with equal sums count as equal; a null user id throws.
     */
    public boolean equalsSet(Set<ContactInfo> toSet) {
        int h1 = 0;
        int h2 = 0;
        Iterator<ContactInfo> itr = toSet.iterator();
        while (itr.hasNext()) {
            h1 += itr.next().getUserId().hashCode();
        }
        itr = members.iterator();
        while (itr.hasNext()) {
            h2 += itr.next().getUserId().hashCode();
        }
        return h1 == h2;
    }
    
    public void removeAll() {
        members.clear();
    }
    
	public int getSize() {
		return members.size();
	}
    
	public String membersToString() {
		String str = "";
		Iterator<ContactInfo> itr = members.iterator();
		while (itr.hasNext()) {
			if (str.length() > 0) {
				str += ",";
			}
			str += itr.next().toString();
		}
		return str;
	}

	protected void setSessionId(String id) {
		sessionid = id;
	}

	protected String getSessionId() {
		return sessionid;
	}

	public void setPermanent(boolean mode) {
		permanent = mode;
	}

	public boolean isPermanent() {
		return permanent;
	}

    public Map getProperties() {
        return properties;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

    protected void setProperty(String name, Object value) {
        properties.put(name, value);
    }

	protected void setProperties(Map map) {
		properties.putAll(map);
    }

	protected Map getPropertiesMap(String name) {
		return (Map)properties.get(name);
	}

	/**
	 * Needs a name and a kind that is absent, users or conference. Every member must accept video
	 * calls, so a group with no members returns true.
	 */
	public boolean canMakeVideoCall() {
		if (name == null) {
			return false;
		}
		String kind = (String)properties.get("kind");
		if (kind != null && !kind.equals(ContactGroup.Users) && !kind.equals("conference")) { 
			return false;
		}
		Iterator<ContactInfo> members = this.members.iterator();
		while (members.hasNext()) {
			ContactInfo contactInfo = members.next();
			if (!contactInfo.canReceiveVideoCalls()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the video check, one member that can receive calls is enough, and phones kinds are
	 * allowed; a group with no members returns false.
	 */
	public boolean canMakeCall() {
		if (name == null) {
			return false;
		}
		String kind = (String)properties.get("kind");
		if (kind != null && !kind.equals(ContactGroup.Users) && !kind.equals(ContactGroup.Phones) && !kind.equals("conference")) { 
			return false;
		}
		Iterator<ContactInfo> members = this.members.iterator();
		while (members.hasNext()) {
			ContactInfo contactInfo = members.next();
			if (contactInfo.canReceiveCalls()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * No kind check here; one member able to receive messages is enough.
	 */
	public boolean canSendMessage() {
		if (name == null) {
			return false;
		}
		Iterator<ContactInfo> members = this.members.iterator();
		while (members.hasNext()) {
			ContactInfo contactInfo = members.next();
			if (contactInfo.canReceiveMessages()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: an empty Telephones group is hidden, an empty named permanent group is hidden, and
	 * an empty named non-permanent group is shown. A group whose id is null and name is null is
	 * never shown.
	 */
	public boolean shouldBeShown() {
		if (Telephones.equals(id) || NoAuth.equals(id) || WaitingForAuth.equals(id) || AuthRequest.equals(id) || Authorized.equals(id)) {
			return !members.isEmpty(); 
		} else if (name != null || Favorites.equals(id) || WhiteList.equals(id)) {
			return !(permanent && members.isEmpty());
		}
		return false;
	}

	public String toString() {
		return name != null ? name : id;
	}

	/**
	 * Not transient, so the flag is serialized; it is set by hasErrorImageLoad and never cleared
	 * here.
	 */
	boolean errorImageLoading = false;

	public void hasErrorImageLoad() {
		errorImageLoading = true;
	}

	public boolean isHasErrorImageLoading() {
		return errorImageLoading;
	}
}

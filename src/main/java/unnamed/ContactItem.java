package unnamed;

import java.util.Hashtable;

import multime.MultiME;

/**
 * One row of the contact list: a group (type 0), a contact (type 1), the "Chat Rooms" row (type 3) or the
 * "Mail" row (type 4). Contact data is kept as strings under int attribute keys:
 * 51 contact id, 52 group id, 53 mobile number, 55 group name, 56 display name, 57/58 own-network id/status,
 * 59/60 MSN id/status, 69 overall status, 70 hidden flag, 75/76 Yahoo! id/status, 77/78 AIM id/status.
 */
public class ContactItem {

	static {
		MultiME.classLoaded("bs");
	}

	private int type;
	private int id;
	private int groupId;
	private int childCount;
	private boolean collapsed;
	private Hashtable attributes = new Hashtable();

	/** The "Chat Rooms" row. */
	public ContactItem() {
		type = 3;
	}

	/** The "Mail" row. */
	public ContactItem(String name) {
		type = 4;
		setAttribute(56, name);
	}

	/** A group row. */
	public ContactItem(String name, int groupId, boolean collapsed, int childCount) {
		type = 0;
		this.groupId = groupId;
		this.collapsed = collapsed;
		this.childCount = childCount;
		setAttribute(55, name);
	}

	/** A contact row: display name, type, overall status, contact id. */
	public ContactItem(String user, int type, int status, int id) {
		this.type = type;
		this.id = id;
		setAttribute(56, user);
		setAttribute(69, status + "");
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return getAttribute(55);
	}

	public String getNickname() {
		return getAttribute(56);
	}

	/** The overall status. */
	public int getSortOrder() {
		return getStatus(69);
	}

	public String getMigId() {
		return getAttribute(57);
	}

	public int getMigStatus() {
		return getStatus(58);
	}

	public String getMsnId() {
		return getAttribute(59);
	}

	public int getMsnStatus() {
		return getStatus(60);
	}

	public String getYahooId() {
		return getAttribute(75);
	}

	public int getYahooStatus() {
		return getStatus(76);
	}

	public String getAimId() {
		return getAttribute(77);
	}

	public int getAimStatus() {
		return getStatus(78);
	}

	/** The mobile number. */
	public String getAlias() {
		return getAttribute(53);
	}

	public int getChildCount() {
		return childCount;
	}

	/** True when the group is collapsed (its contacts hidden). */
	public boolean isExpanded() {
		return collapsed;
	}

	/** The hidden flag (attribute 70): 1 when the contact sits in a collapsed group. */
	public int isOnline() {
		String value = getAttribute(70);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** True when the contact has a user name on some network. */
	public boolean hasChatId() {
		return getMigId() != null || getMsnId() != null || getYahooId() != null || getAimId() != null;
	}

	/** op 0 adds n to the child count, op 1 subtracts n. */
	public void setFlag(int op, int n) {
		childCount += op == 0 ? n : -n;
	}

	public void setExpanded(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public void setAttribute(int key, String value) {
		if (key == 51 || key == 52) {
			int number = value == null ? 0 : Integer.parseInt(value.trim());
			if (key == 51) {
				id = number;
			} else {
				groupId = number;
			}
		} else if (value == null) {
			attributes.remove(new Integer(key));
		} else {
			attributes.put(new Integer(key), value);
		}
	}

	private String getAttribute(int key) {
		return (String) attributes.get(new Integer(key));
	}

	private int getStatus(int key) {
		String value = getAttribute(key);
		return value == null ? 99 : Integer.parseInt(value.trim());
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bs");
	}

	public static void staticSuperCleaningRoutine() {
	}
}

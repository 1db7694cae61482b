/*
 * Record for one server-side file entry; all fields, length included, are strings.
 */
package syrelio.sdk;

public class File {
	public String id;
	public String createdDate;
	public String name;
	public String active;
	public String length;
	public String folder;
	public String type;
	public String token;
	public String createdByUserId;
}

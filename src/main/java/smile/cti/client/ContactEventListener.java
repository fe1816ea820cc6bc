/*
 * Callback for one contact's status, state, image and data changes; imageUploaded receives a
 * status string rather than the contact.
 */
package smile.cti.client;

public interface ContactEventListener
{
	public void statusChanged(ContactInfo contactInfo);
	public void stateChanged(ContactInfo contactInfo);
	public void imageLoaded(ContactInfo contactInfo);
	public void dataChanged(ContactInfo contactInfo);
	public void imageUploaded(String status);
	public void imageErrorLoad(ContactInfo contactInfo);

}

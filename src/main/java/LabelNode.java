/**
 * Singly linked list node holding one label string, with next initially null.
 */
final class LabelNode
{
	public LabelNode next = null;
	public String label = "";
	
	public LabelNode()
	{
		
	}
}

/*
 * Turns a message whose content is a JSON object into a grid menu. The constructor reads the item
 * list, the title and optional layout numbers, replaces the message content with the title, and
 * sizes the grid from the number of items. Once the list is missing or removed, the getters report
 * a height and row height of 0.
 */
package smile.cti.client;

import java.util.List;
import java.util.Map;

import org.json.smile.JSONObject;

/**
* Encapsulates an interactive menu containing images and text
*/

public class MenuInfo extends MessageInfo {
  static final long serialVersionUID = 7465663742342543894L;

  private List<Map> menu;
  private String title;
  /**
   * These defaults apply whenever the JSON leaves a value out.
   */
  private int rows=1, columns=3, rowHeight=60, fontSize=10, imageSize=20;

  protected MenuInfo() {
  }
  protected MenuInfo(String id, String senderid, String content, int type, int status, long time) {
    super(id, senderid, content, type, status, time);
    // The raw content is the title until parsing replaces it, so it stays the title if parsing
    // fails first.
    title=content;
    // Any exception, such as reaching menu.size() when there is no "menu" list, stops parsing at
    // that point, and the values set so far are kept.
    try {
      Map m = new JSONObject(getContent()).getMap();
      System.err.println("MenuInfo m="+m);
      menu = (List) m.get("menu");
      title = (String) m.get("title");
      setContent(title, type);
      Integer f = (Integer) m.get("font_size");
      if (f!=null)
        fontSize=f;
      Integer r = (Integer) m.get("row_height");
      if (r!=null)
        rowHeight=r;
      Integer n = (Integer) m.get("columns");
      if (n!=null)
        columns=n;
      // With 5 items and 3 columns, columns stays 3 and rows is ceil(5/3) = 2; with 2 items,
      // columns drops to 2 and rows is 1.
      columns = Math.min(menu.size(), columns);
      rows = (int) Math.ceil(((double)menu.size())/columns);
      Integer w = (Integer) m.get("image_size");
      if (w!=null)
        imageSize=w;
      
    } catch(Exception e) {
    }
  }

  public String getTitle() {
    return title;
  }
  public int getColumns() {return columns;}
  public int getRows() {return rows;}
  public int getRowHeight() {return menu!=null ? rowHeight : 0;}
  /**
   * For example, 2 rows at the default row height of 60 give a height of 120.
   */
  public int getHeight() {return menu!=null ? rows*rowHeight : 0;}
  public int getFontSize() {return fontSize;}
  public int getImageSize() {return imageSize;}
  public List<Map> getMenu() {return menu;}
  public void removeMenu() {this.menu=null;}

  public int getItemCount() {
    return menu!=null ? menu.size() : 0;
  }
  public Map getItem(int index) {
    // Requires a menu and an index from 0 to getItemCount() - 1.
    return menu.get(index);
  }

}

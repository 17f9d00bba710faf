/**
 * Contract for nodes that can be named by index, filter callbacks and be copied.
 */
public interface Node {
  public String nameOf(short fromIndex);
  public boolean accepts(Callback2 a_readyEvent);
  void setActive(boolean a_resetCache);
  Node duplicate();
}

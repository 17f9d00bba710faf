/*
 * Turns XML element events into a tree of TreeNode objects. Each opening structure element has its
 * attributes checked and collected into per-element fields, which become a TreeNode pushed
 * together with an empty child list; the closing element pops both, attaches the children and adds
 * the node to its parent's list, or to the context's content sink when nothing encloses it. The
 * two stacks are pushed and popped together, and currentNamespace follows the nesting so children
 * without a namespace attribute inherit their parent's.
 */
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class StructureXmlHandler implements QueryRequest {
   private NcdResponseParser context;
   private Stack structures = new Stack();
   private Stack childLists = new Stack();
   private String structureId;
   private short structureType;
   private String namespace;
   private String currentNamespace;
   private String checksum;
   private ItemKey dataRef;
   private boolean hidden;
   private int count;
   private boolean isVolatile;
   private String uri;
   private boolean transparent;

   public StructureXmlHandler(NcdResponseParser context) {
      if(context == null) {
         throw new IllegalArgumentException("StructureHandler(null)");
      } else {
         this.context = context;
         this.currentNamespace = context.getNamespace();
         this.resetState();
      }
   }

   private void resetState() {
      this.structureType = -1;
      this.structureId = null;
      this.namespace = null;
      this.checksum = null;
      this.dataRef = null;
      this.hidden = false;
      this.count = 0;
      this.isVolatile = false;
      this.uri = null;
      this.transparent = false;
   }

   public final void sendWithParams(String tag, int depth, Hashtable attributes, String text) throws ProtocolException {
      if(tag.equals("structure")) {
         String type = (String)attributes.get("xsi:type");
         // dp:Action maps to 2, dp:Folder to 1, dp:Item to 0 and dp:RemoteStructure to 4; any
         // other or missing type is rejected.
         this.structureType = (short)("dp:Action".equals(type)?2:("dp:Folder".equals(type)?1:("dp:Item".equals(type)?0:("dp:RemoteStructure".equals(type)?4:-1))));
         if(this.structureType == -1) {
            throw new ProtocolException(18);
         }

         this.structureId = (String)attributes.get("id");
         if(this.structureId == null) {
            throw new ProtocolException(19);
         }

         // Every structure starts with the session id as uri; only a remote structure replaces it
         // with its own uri attribute.
         this.uri = this.context.getSessionId();
         this.namespace = (String)attributes.get("namespace");
         if(this.namespace == null) {
            this.namespace = this.currentNamespace;
         } else {
            this.currentNamespace = this.namespace;
         }

         // A namespace of root, given or inherited, is allowed only in the primary session.
         if(this.namespace.equals("root") && !this.context.getSession().isPrimary()) {
            throw new ProtocolException(57);
         }

         this.checksum = (String)attributes.get("checksum");
         String dataId = (String)attributes.get("dataId");
         String dataChecksum = (String)attributes.get("dataChecksum");
         if(dataId != null) {
            this.dataRef = new ItemKey(dataId, this.namespace, dataChecksum);
            this.dataRef.setExtra(this.context.getSessionId());
         }

         if(this.structureType == 2) {
            this.hidden = "true".equals(attributes.get("hidden"));
         } else if(this.structureType == 1) {
            try {
               // A missing or non-numeric count makes parseInt throw, which is reported as a
               // ProtocolException.
               this.count = Integer.parseInt((String)attributes.get("count"));
            } catch (Exception e) {
               throw new ProtocolException(20);
            }

            "true".equals(attributes.get("getRequired"));
            this.isVolatile = "true".equals(attributes.get("volatile"));
         } else if(this.structureType == 4) {
            this.uri = (String)attributes.get("uri");
            if(this.uri == null) {
               throw new ProtocolException(21);
            }

            if(this.uri.indexOf("://") == -1) {
               this.uri = (new StringBuffer()).append("http://").append(this.uri).toString();
            }

            this.transparent = "true".equals(attributes.get("transparent"));
            String dataUri = (String)attributes.get("dataUri");
            String remoteChecksum = (String)attributes.get("dataChecksum");
            if(dataUri != null) {
               this.dataRef = UrlUtil.parseServerUrl(dataUri);
               if(this.dataRef.getExtra() == null) {
                  this.dataRef.setExtra(this.context.getSessionId());
               }

               // A data reference pointing at root is moved into this structure's namespace, and
               // its label carries the dataChecksum attribute.
               if("root".equals(this.dataRef.getNamespace())) {
                  this.dataRef.setNamespace(this.namespace);
               }

               this.dataRef.setLabel(remoteChecksum);
            }
         }

         TreeNode node = new TreeNode(this.structureId, this.namespace);
         // A hidden action is stored as kind 3 instead of 2.
         if(this.structureType == 2 && this.hidden) {
            this.structureType = 3;
         }

         node.setKind(this.structureType);
         node.setChecksum(this.checksum);
         node.setData(this.dataRef);
         // hidden goes through setFolder, isVolatile through setLocked, uri through setTitle,
         // count through setLevel and transparent through setSelected.
         node.setFolder(this.hidden);
         node.setLocked(this.isVolatile);
         node.setTitle(this.uri);
         node.setLevel(this.count);
         node.setSelected(this.transparent);
         this.structures.push(node);
         this.childLists.push(new Vector());
         // Clears the per-element fields so the next structure element cannot inherit them.
         this.resetState();
      }

   }

   public final void sendTo(String tag, int depth) {
      if(tag.equals("structure")) {
         TreeNode node = (TreeNode)this.structures.pop();
         node.setChildren((Vector)this.childLists.pop());

         try {
            // peek throws EmptyStackException when the popped node had no parent; the catch treats
            // that node as top-level and leaves currentNamespace unchanged.
            this.currentNamespace = ((TreeNode)this.structures.peek()).getNamespace();
            ((Vector)this.childLists.peek()).addElement(node);
         } catch (EmptyStackException e) {
            // no enclosing structure: this is a top-level one
            this.context.getContentSink().addResult(node);
         }
      }

   }

   public final void flush() {
   }

   public final void onProtocolError(ProtocolException error) {
      // Rethrows the checked ProtocolException unchecked: sneakyThrow's generic cast is erased, so
      // the original exception propagates and the outer throw is never reached.
      throw sneakyThrow(error);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

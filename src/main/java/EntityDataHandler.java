/*
 * Builds catalogue entities from a stream of tag events: sendWithParams gets each opening tag with
 * its attributes and text and stores values in fields, and sendTo gets each closing tag and, on
 * entityData or subscription, turns the stored values into one object and passes it to the
 * session's content sink when there is one. Flags record which enclosing tag is open, so children
 * such as purchaseOption, root or parameterLabel only count inside their parent. Malformed input
 * becomes a ProtocolException with a numeric code.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EntityDataHandler implements QueryRequest {
	
	private String namespace;
	private ContentSpec entity;
	
	private String xsiType;
	private String id;
	private String checksum;
	private String name;
	private String description;
	private Uri icon;
	private byte iconType = -1;
	private String phoneNumber;
	private String eMail;
	private String message;
	private Uri screenshot;
	private Uri preview;
	private Uri moreInfo;
	private Vector variants = new Vector();
	private Hashtable extensions;
	
	//folder
	private String skinUri;
	private String skinChecksum;	
	
	//action
	private byte actionType = -1;
	
	//search
	private String rootSelection;
	private Vector roots = new Vector();
	private MatchRule filter = null;
	
	//sendSms
	private String smsNumber;
	private String smsMessage;
	private Hashtable parameterLabels = new Hashtable();
	
	private boolean hasHelpInfo = false;
	private boolean inSubscriptionVariant = false;
	private boolean inSearch = false;
	private boolean inSendSms = false;
	
	private NcdResponseParser session;
	
	private Variant currentVariant = null;

	public EntityDataHandler(NcdResponseParser session) {
		if (session == null) {
			throw new IllegalArgumentException("EntityDataHandler(null)");
		}
		this.namespace = session.getNamespace();
		this.session = session;
		this.extensions = new Hashtable();
	}
	
	/**
	 * Copies the attributes common to every entity kind; called by applyItem and by each branch in
	 * sendTo.
	 */
	private void applyEntity(ContentSpec entity) {
			entity.setChecksum(checksum);
			entity.setDescription(description);
			entity.setIcon(icon);
			entity.setIconType(iconType);
			entity.setName(name);
			// An empty extension table is passed as null, so receivers see null rather than an
			// empty table when no itemdetail extension arrived.
			entity.setExtensions(extensions.isEmpty() ? null : extensions);
	}

	private void applyItem(ContentVariantGroup entity) {
		applyEntity((ContentSpec)entity);
		
		// The moreInfo, preview and screenshot URIs are handed to the min, max and default value
		// setters in that order.
		entity.setMinValue(moreInfo);
		entity.setMaxValue(preview);
		entity.setDefaultValue(screenshot);
		
		for (Enumeration i = variants.elements(); i.hasMoreElements(); ) {
			entity.addVariant((Variant) i.nextElement());
		}
	}

	/**
	 * Resolves an objectUri into a key labelled with the checksum, filling a missing extra with
	 * the session id; callers turn any IllegalArgumentException from here into their own protocol
	 * error code.
	 */
	private ItemKey buildRef(String objectUri, String checksum) {
		ItemKey ref;
		ref = UrlUtil.parseServerUrl(objectUri);
		ref.setLabel(checksum);
		// A reference in the root namespace is moved into the namespace of the entity being
		// parsed.
		if (ref.getNamespace().equals("root")) {
			ref.setNamespace(namespace);
		}
		if (ref.getExtra()==null) {
			ref.setExtra(session.getSessionId());
		}
		return ref;
	}

	public final void sendWithParams(String tag, int length, Hashtable params, String pcdata) throws ProtocolException {
		
		// Enter the context of a new tag
		if (tag.equals("entityData") || tag.equals("subscription")) {
			// Both entityData and subscription start a new entity; xsi:type is read here and
			// chosen on in sendTo when entityData closes.
			xsiType = (String)params.get("xsi:type");
			
			// Item id (required)
			id = (String) params.get("id");
			if (id == null) {
				throw new ProtocolException(1);
			}
			
			// Item namespace
			String ns;
			if ((ns=(String) params.get("namespace")) != null) {
				namespace = ns;
			}
			
			// The root namespace is accepted only in a primary session; otherwise code 57.
			if (namespace.equals("root") && !session.getSession().isPrimary()) {
				throw new ProtocolException(57);
			}
			
			checksum = (String) params.get("checksum");
			name = (String) params.get("name");
			return;
		}

		// Items/Folders/Subscriptions
		else if (tag.equals("description")) {	
			description = pcdata;
		}
		
		// Items/Folders/Subscriptions
		else if (tag.equals("icon")) {
			String uri = (String) params.get("uri");
			if (uri == null) {
				throw new ProtocolException(2);
			}
			String mimeType = (String)params.get("mime");
			icon = new Uri(uri, mimeType);
			
			String localIcon = (String)params.get("localIcon");
			// Known localIcon names map to 0 through 10, e.g. imageFolder gives 3; a missing or
			// unknown name leaves -1, which sendTo treats as no icon for actions.
			int value = -1;
			if (localIcon != null) {
				if (localIcon.equals("folder")) {
					value = 0;
				} else if (localIcon.equals("audioFolder")) {
					value = 1;
				} else if (localIcon.equals("videoFolder")) {
					value = 2;
				} else if (localIcon.equals("imageFolder")) {
					value = 3;
				} else if (localIcon.equals("applicationFolder")) {
					value = 4;
				} else if (localIcon.equals("themeFolder")) {
					value = 5;
				} else if (localIcon.equals("audioItem")) {
					value = 6;
				} else if (localIcon.equals("videoItem")) {
					value = 7;
				} else if (localIcon.equals("imageItem")) {
					value = 8;
				} else if (localIcon.equals("applicationItem")) {
					value = 9;
				} else if (localIcon.equals("themeItem")) {
					value = 10; 
				}
			}
			iconType = (byte) value;
		}

		// Folder
		else if (tag.equals("helpInfo")) {
			phoneNumber = (String)params.get("phoneNumber");
			eMail = (String)params.get("eMail");
			// Marks the helpInfo context so that a following message tag is taken; sendTo clears
			// it when helpInfo closes.
			hasHelpInfo = true;
		}

		else if (tag.equals("message") && hasHelpInfo) {
			message = pcdata;
		}

		// Items
		else if (tag.equals("screenshot")) {
			String uri = (String) params.get("uri");
			if (uri == null) {
				throw new ProtocolException(3);
			}
			String mimeType = (String)params.get("mime");
			screenshot = new Uri(uri, mimeType);
		}

		else if (tag.equals("preview")) {
			String uri = (String)params.get("uri");
			if (uri == null) {
				throw new ProtocolException(4);
			}
			String mimeType = (String)params.get("mime");
			preview = new Uri(uri, mimeType);
		}

		// Item
		else if (tag.equals("moreInfo")) {
			String uri = (String)params.get("uri");
			if (uri == null) {
				throw new ProtocolException(5);
			}
			String mimeType = (String)params.get("mime");
			moreInfo = new Uri(uri, mimeType);
		}

		// Item
		else if (tag.equals("itemVariant") || tag.equals("folderVariant")) {
			// Opens the variant context that contentInfo and purchaseOption require; sendTo closes
			// it and stores the variant.
			inSubscriptionVariant = true;

			// The local id, name and description shadow the fields, so the enclosing entity's own
			// values stay as they were.
			String id = (String)params.get("id");
			if (id == null) {
				throw new ProtocolException(6);
			}			
			
			String name = (String)params.get("name");
			if (name == null) {
				throw new ProtocolException(7);
			}			
			
			String description = (String)params.get("description");
			
			currentVariant = new Variant(id,name);
			currentVariant.setDescription(description);
		}

		// Subscription
		else if (tag.equals("subscriptionVariant")) {
			inSubscriptionVariant = true;
			String id = (String)params.get("id");
			if (id == null) {
				throw new ProtocolException(6);
			}			
			
			String name = (String)params.get("name");
			if (name == null) {
				throw new ProtocolException(7);
			}			
			
			String description = (String)params.get("description");
			
			// Subscription variants are ServiceRequest objects, which sendTo later adds to the
			// ServiceNamespace.
			currentVariant = new ServiceRequest(id,name);
			currentVariant.setDescription(description);
		}

		// Item
		else if (tag.equals("contentInfo") && inSubscriptionVariant==true) {
			String objectUri = (String)params.get("objectUri");
			String checksum = (String)params.get("checksum");

			try {
				ItemKey objectRef = buildRef(objectUri, checksum);
				currentVariant.setDefaultOption(objectRef);
			} catch (IllegalArgumentException e) {
				throw new ProtocolException(8);
			}
		}

		// Item
		else if (tag.equals("purchaseOption") && inSubscriptionVariant==true) {
			String objectUri = (String)params.get("objectUri");
			String checksum = (String)params.get("checksum");

			try {
				ItemKey objectRef = buildRef(objectUri, checksum);
				currentVariant.addOption(objectRef);
			} catch (IllegalArgumentException e) {
				throw new ProtocolException(9);
			}
		}

		// Folder
		else if (tag.equals("skin")) {
			// skinChecksum may be missing; sendTo stores it as an empty string when the uri is
			// present.
			skinUri = (String)params.get("uri");
			skinChecksum = (String)params.get("checksum");
			if (skinUri == null) {
				throw new ProtocolException(10);
			}
		}

		// Action
		else if (tag.equals("actionName")) {  
	    	String key = (String)params.get("key");
			// The display name is replaced only when the key is known to FieldCodeTable; otherwise
			// the name attribute from entityData is kept.
			if (key != null && FieldCodeTable.getCode(key)!=-1) {
				name = FieldCodeTable.lookupValue(key);
			}
		}
		
    	// Search action selector
		else if (tag.equals("search")) {
			actionType = 0;
			inSearch = true;
			rootSelection = (String)params.get("rootSelection");
		}
		
		else if (tag.equals("root") && inSearch==true) {
			// Each root becomes a key appended to roots; a search with no roots is rejected with
			// code 12 when it closes.
			String objectUri = (String)params.get("objectUri");
			String checksum = (String)params.get("checksum");

			try {
				ItemKey objectRef = buildRef(objectUri, checksum);
				roots.addElement(objectRef);
			} catch (IllegalArgumentException e) {
				throw new ProtocolException(11);
			}
		}
		
		else if (tag.equals("filter") && inSearch==true) {
			// Initialize filter - open tag
			try {
				// The filter must arrive before sort, exclude and include, which all modify this
				// object.
				String ruleString = (String)params.get("matchRule");
				filter = new MatchRule(ruleString);
			} catch (IllegalArgumentException e) {
				throw new ProtocolException(13);
			}
		}
			
		else if (tag.equals("sort") && inSearch==true) {
			// Initialize filter part 2 - after open tag received
			String criteria = (String)params.get("criteria");
			// Criteria map name to 1, date to 2 and price to 3; anything else, including a missing
			// attribute, is code 58.
			if ("name".equals(criteria)) {
				filter.setCriteria((byte) 1);
			} else if ("date".equals(criteria)) {
				filter.setCriteria((byte) 2);
			} else if ("price".equals(criteria)) {
				filter.setCriteria((byte) 3);
			} else {
				throw new ProtocolException(58);
			}
		}
		
		else if (tag.equals("exclude") && inSearch==true) {
			// Initialize filter part 3 - exclude tag
			String types = (String)params.get("types");
			// exclude clears the flag for each listed type: purchasable clears includeAll,
			// subscribable includeCurrent and free includeArchived; other words are ignored.
			try {
				Vector types_v = UrlUtil.splitWords(types);
				
				if (types_v.contains("purchasable")) {
					filter.setIncludeAll(false);
				}
				if (types_v.contains("subscribable")) {
					filter.setIncludeCurrent(false);
				}
				if (types_v.contains("free")) {
					filter.setIncludeArchived(false);
				}
			} catch (Exception e) {
				// Any exception from splitting the words or updating the filter becomes code 59.
				throw new ProtocolException(59);
			}
		}
		
		else if (tag.equals("include") && inSearch==true) {
			// Initialize filter part 3b - include tag
			String types = (String)params.get("types");
			// include is the inverse: each type not listed is cleared, so types="free" clears
			// includeAll and includeCurrent only.
			try {
				Vector types_v = UrlUtil.splitWords(types);
				
				if (!types_v.contains("purchasable")) {
					filter.setIncludeAll(false);
				}
				if (!types_v.contains("subscribable")) {
					filter.setIncludeCurrent(false);
				}
				if (!types_v.contains("free")) {
					filter.setIncludeArchived(false);
				}
			} catch (Exception e) {
				throw new ProtocolException(59);
			}
		}
			
    	//sendSms action selector
		else if (tag.equals("sendSms")) {
			actionType = 1;
			inSendSms = true;
			smsNumber = (String)params.get("number");
			smsMessage = (String)params.get("message");
		}
			
		else if (tag.equals("parameterLabel") && inSendSms==true) {
			// Missing text is stored as an empty string because a Hashtable cannot hold null
			// values.
			String content = pcdata == null ? "" : pcdata;

			String key = (String)params.get("key");
			if (key == null) {
				throw new ProtocolException(15);
			}
			
			try {
				// The key must be a decimal integer, e.g. key="2" stores under Integer 2;
				// non-numeric is code 16, missing is code 15.
				parameterLabels.put(Integer.valueOf(key), content);
			} catch (NumberFormatException e) {
				throw new ProtocolException(16);
			}
		}
		
		// extensions
		else if (tag.equals("extension") && "itemdetail".equals(params.get("type"))) {

			String name = (String)params.get("title");
			String value = (String)params.get("value");
			// Both are required because Hashtable rejects nulls; an incomplete extension is
			// dropped, and a repeated title overwrites the earlier value.
			if (name != null && value != null) {
				extensions.put(name, value);
			}
		}

	}

	public final void sendTo(String tag, int prefix) throws ProtocolException {
		// Leave the current tag context and build the result where complete
		if (tag.equals("entityData")) {
			// Only dp:ItemData, dp:FolderData and dp:ActionData are accepted; any other type is
			// code 37.
			if (xsiType.equals("dp:ItemData")) {
				entity = new ContentVariantGroup(id,namespace);
				applyItem((ContentVariantGroup) entity);
			} else if (xsiType.equals("dp:FolderData")) {
				entity = new AdConfig(id,namespace);
				applyEntity(entity);
				AdConfig folder = (AdConfig) entity;
				folder.setPhoneNumber(phoneNumber);
				folder.setEMail(eMail);
				folder.setMessage(message);
				// A skin without checksum gets an empty checksum so setSkin never receives a null
				// one alongside a uri.
				if (skinUri != null && skinChecksum == null) {
					skinChecksum = "";
				}
				folder.setSkin(skinUri, skinChecksum);
			} else if (xsiType.equals("dp:ActionData")) {
				// Actions need a search or sendSms child: actionType 0 builds a SyncRequest, 1 an
				// AccountInfo, and no selector is code 14.
				if (actionType==0) {

					entity = new SyncRequest(id, namespace);
					applyEntity(entity);
		
					SyncRequest syncTask = (SyncRequest)entity;
					syncTask.setHandler(filter);
					syncTask.setItems(roots);
					
					if ("singleSelect".equals(rootSelection)) {
						syncTask.setType((byte) 1);
					} else if ("multiSelect".equals(rootSelection)) {
						syncTask.setType((byte) 2);
					}
					
					// default icon when none was given
					if (iconType==-1) {
						syncTask.setIconType((byte) 28);
					}	
					
				} else if (actionType==1) {
					entity = new AccountInfo(id, namespace);
					applyEntity(entity);
		
					AccountInfo sendSms = (AccountInfo)entity;
					sendSms.setSecret(smsMessage);
					sendSms.setProperties(parameterLabels.isEmpty() ? null : parameterLabels);
					sendSms.initName(smsNumber);
					
					// default icon when none was given
					if (iconType==-1) {
						sendSms.setIconType((byte) 27);
					}				

				} else {
					throw new ProtocolException(14); 
				}
				
			} else throw new ProtocolException(37);
			
			if (entity == null) {
				throw new ProtocolException(38);
			} else if (session.getContentSink() != null) {
				session.getContentSink().addType(entity);
			}			
		} else if (tag.equals("subscription")) {
			entity = new ServiceNamespace(id,namespace);
			applyEntity(entity);
			
			// Every collected variant is cast to ServiceRequest, so a subscription expects only
			// subscriptionVariant children.
			for (Enumeration i = variants.elements(); i.hasMoreElements(); ) {
				((ServiceNamespace)entity).addVariant((ServiceRequest) i.nextElement());
			}
			
			if (session.getContentSink() != null) {
				session.getContentSink().addRecord((ServiceNamespace) entity);
			}
			
		} else if (tag.equals("itemVariant") || tag.equals("folderVariant") || tag.equals("subscriptionVariant")) {
			// Closing any variant tag stores the current variant and ends the variant context, so
			// later contentInfo or purchaseOption tags are ignored.
			variants.addElement(currentVariant);
			currentVariant = null;
			
			inSubscriptionVariant = false;
		} else if (tag.equals("search")) {
			if (roots.isEmpty()) {
				throw new ProtocolException(12);
			}
			
			inSearch = false;
		} else if (tag.equals("sendSms")) {
			inSendSms = false;
		} else if (tag.equals("helpInfo")) {
			hasHelpInfo = false;
		}
	}
	
	public final void flush() {
	}

	public final void onProtocolError(ProtocolException error) {
		// rethrow the error without declaring it
		throw EntityDataHandler.<RuntimeException>rethrow(error);
	}

	/**
	 * Because T is erased, the cast does nothing at run time and the original exception propagates
	 * unchanged; the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

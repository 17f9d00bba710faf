import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * A query that asks its questions through forms: the form fields of a query element, shown one
 * form after another, and the response built from the answers.
 */
public final class InteractionChallenge extends InteractionElement {
    private Vector fields = new Vector(3);
    /** The form shown last; null before the first one. */
    private InteractionForm form = null;
    private boolean cancelled = false;

    public InteractionChallenge(String id, String namespace) {
        super(id, namespace);
    }

    /**
     * Takes over the attributes of a query that turned out to have form fields.
     */
    public InteractionChallenge(InteractionElement query) {
        super(query.getId(), query.getNamespace());
        setChecksum(query.getChecksum());
        semantics = query.semantics;
        immediate = query.immediate;
        userActivation = query.userActivation;
        input = query.input;
        responseUri = query.responseUri;
        optional = query.optional;
        respondAlways = query.respondAlways;
        triggers = query.triggers;
        icon = query.icon;
        text = query.text;
    }

    public final void addChild(FormField field) {
        if (field != null) {
            fields.addElement(field);
        }
    }

    public final boolean isRequired() {
        return !optional;
    }

    /**
     * A query that is not immediate is shown later from whatever thread asks for it, so its forms
     * are opened from a thread of their own.
     */
    public final boolean needsThread() {
        return !immediate;
    }

    /**
     * The first call gives the form of the top-level fields, titled with the query's title; each
     * later call the follow-up form of the answers given; null when there is none left.
     */
    public final Displayable nextScreen() {
        InteractionForm next;
        if (form == null) {
            next = new InteractionForm(getIcon(), fields, true, true);
        } else {
            next = form.buildFollowUpForm();
        }
        if (next != null) {
            form = next;
        }
        return next;
    }

    /**
     * Ends the challenge on the user's cancel: a required query then counts as cancelled and gives
     * no response, an optional one answers with what was entered.
     */
    public final void commit() {
        cancelled = isRequired();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void abort() {
        cancelled = true;
        form = null;
    }

    /**
     * Makes the challenge ready to be shown again from its first form.
     */
    public final void reset() {
        cancelled = false;
        form = null;
    }

    /**
     * The query response with one response element for each field answered.
     */
    public XmlElement toXml() {
        XmlElement response = super.toXml();
        for (int i = 0; i < fields.size(); i++) {
            ((FormField) fields.elementAt(i)).toXml(response);
        }
        return response;
    }

    public void readFrom(InputStream inputStream) throws IOException {
        super.readFrom(inputStream);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        fields = (Vector) ObjectCodec.readObject(dataInputStream);
        if (fields == null) {
            fields = new Vector(3);
        }
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(outputStream);
        ObjectCodec.writeObject(fields, new DataOutputStream(outputStream));
    }

    public short getTypeCode() {
        return (short) 20481;
    }
}

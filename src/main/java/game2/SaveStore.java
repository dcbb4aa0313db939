/*
 * Base for named persistent record stores whose subclasses supply onLoad and onEmpty. load opens
 * the store, creating it if absent, and dispatches to one of the hooks by whether it holds any
 * records. refreshEmpty only updates the empty flag, and close closes the store if one was opened.
 * Every failure is rethrown as a plain Exception whose message starts with the store name.
 */
package game2;

import javax.microedition.rms.RecordStore;

public abstract class SaveStore {
    public String name;
    public RecordStore store;
    public boolean empty;

    public SaveStore(String storeName) {
        this.name = storeName;
    }

    /**
     * With execute false, a store that has records is left open and onLoad is skipped; a store
     * with no records calls onEmpty either way.
     */
    public final void load(boolean execute) throws Exception {
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
            if (this.store.getNumRecords() > 0) {
                if (execute) {
                    this.onLoad();
                }
            } else {
                this.onEmpty();
            }
        } catch (Exception exception) {
            throw new Exception(new StringBuffer().append(this.name).append("").append(exception).toString());
        }
    }

    public abstract void onLoad() throws Exception;

    public abstract void onEmpty() throws Exception;

    /**
     * Reopens the store and sets empty from its record count without calling either hook.
     */
    public final void refreshEmpty() throws Exception {
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
            if (this.store.getNumRecords() <= 0) {
                this.empty = true;
            } else {
                this.empty = false;
            }
        } catch (Exception exception) {
            throw new Exception(new StringBuffer().append(this.name).append("").append(exception).toString());
        }
    }

    /**
     * store keeps its reference after closing, so a second close calls closeRecordStore again.
     */
    public final void close() throws Exception {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception exception) {
                throw new Exception(new StringBuffer().append(this.name).append("").append(exception).toString());
            }
        }
    }
}

/*
 * Growable array-backed list of non-null objects. add appends and calls grow when every slot is
 * used, and grow copies the filled slots into a longer array. get and removeAt reject any index
 * outside 0 to size-1, and clear nulls the used slots before setting size to zero. The public size
 * field is the element count that every bounds check reads.
 */
package game2;

public final class ObjectList {
    private Object[] items;
    /**
     * Slots added on each grow; with the default constructor the 33rd add grows 32 slots to 64.
     */
    private int growStep;
    public int size;

    public ObjectList() {
        this(32, 32);
    }

    public ObjectList(int capacity, int growStep) {
        this.items = new Object[capacity];
        this.growStep = growStep;
    }

    public final Object get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("");
        } else {
            return this.items[index];
        }
    }

    /**
     * Shifts every later element one slot left so order is kept; e.g. removing index 1 from [a, b,
     * c] leaves [a, c] with size 2.
     */
    public final Object removeAt(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("");
        } else {
            Object removed = this.items[index];

            for (int i = index + 1; i < this.size; i++) {
                this.items[i - 1] = this.items[i];
            }

            this.size--;
            return removed;
        }
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }

        this.size = 0;
    }

    public final void add(Object item) {
        if (item == null) {
            throw new IllegalArgumentException("");
        } else {
            if (this.size >= this.items.length) {
                this.grow();
            }

            this.items[this.size] = item;
            this.size++;
        }
    }

    private void grow() {
        int growing = this.items.length + this.growStep;
        // A growStep of zero would leave the length unchanged, so at least one slot is added.
        if (growing == this.items.length) {
            growing++;
        }

        Object[] newArray = new Object[growing];
        // Only the first size slots are copied, so the new array's tail starts as null.
        System.arraycopy(this.items, 0, newArray, 0, this.size);
        this.items = newArray;
    }
}

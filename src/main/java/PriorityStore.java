/*
 * Keeps at most capacity strings in descending priority order and persists them as one record
 * through Resources. The constructor loads any saved list, insert keeps the order and marks the
 * list dirty, and save writes only when dirty. Entries fill slots from 0, the first null ends the
 * list, and readers use 1-based ranks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PriorityStore {

	private String recordName;
	private boolean dirty;
	private String[] values;
	private int[] priorities;
	private Resources store;

	public PriorityStore(String name, int capacity)
			throws IllegalArgumentException {
		store = new Resources();

		if (capacity <= 0) {
			throw new IllegalArgumentException("0");
		}
		if (name == null) {
			throw new IllegalArgumentException("n");
		}
		this.recordName = name;
		values = new String[capacity];
		priorities = new int[capacity];
		for (int i = 0; i < capacity; ++i) {
			priorities[i] = -1;
		}
		load();
	}

	private final int load() {
		int length = 0;
		byte[] data;
		if ((data = store.loadRecord(recordName)) == null) {
			return 0;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bis);
		try {
			// The record holds a count byte, then a priority int and a UTF string per entry.
			// Entries beyond capacity are ignored, and a read error keeps the entries read so far.
			byte count = input.readByte();
			for (length = 0; length < count && length < values.length; ++length) {
				priorities[length] = input.readInt();
				values[length] = input.readUTF();
			}
		} catch (Exception exception) {
		}
		try {
			bis.close();
		} catch (Exception exception) {
		}
		try {
			input.close();
		} catch (Exception exception) {
		}
		System.gc();
		return length;
	}

	public final void save(boolean force) {
		if (!dirty) {
			return;
		}
		dirty = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		byte count;
		for (count = 0; count < values.length && values[count] != null; ++count) {
		}
		try {
			out.writeByte(count);
			for (int i = 0; i < count; ++i) {
				out.writeInt(priorities[i]);
				out.writeUTF(values[i]);
			}
			store.saveRecord(recordName, bos.toByteArray());
		} catch (Exception exception) {
		}
		try {
			bos.close();
		} catch (Exception exception) {
		}
		try {
			out.close();
		} catch (Exception exception2) {
		}
	}

	public final void insert(String value, int priority) {
		int index = 0;
		// Entries with an equal or higher priority stay ahead, so ties keep the older entry first.
		// At the first lower entry the tail shifts down one slot and a full list drops its last
		// entry. Example: capacity 3 holding 50, 30, 10; inserting 40 gives 50, 40, 30.
		while (index < values.length && values[index] != null) {
			if (priorities[index] >= priority) {
				++index;
			} else {
				for (int i = values.length - 1; i > index; --i) {
					priorities[i] = priorities[i - 1];
					values[i] = values[i - 1];
				}
				break;
			}
		}
		// Every slot holds an equal or higher priority, so the value does not enter the list.
		if (index == values.length) {
			return;
		}
		priorities[index] = priority;
		values[index] = value;
		dirty = true;
	}

	/**
	 * Returns the 1-based rank insert would give this priority, or 0 if it would not fit. With 50,
	 * 30, 10 in three slots, 20 gives 3 and 5 gives 0.
	 */
	public final int findSlot(int priority) {
		int index;
		for (index = 0; index < values.length
				&& values[index] != null; ++index) {
			if (priorities[index] < priority) {
				return index + 1;
			}
		}
		if (index == values.length) {
			return 0;
		}
		return index + 1;
	}

	public final String getValue(int index) {
		if (index < 1 || index > values.length) {
			return null;
		}
		return values[index - 1];
	}

	public final int getPriority(int index) {
		if (index < 1 || index > values.length) {
			return -1;
		}
		return priorities[index - 1];
	}

	public final int size() {
		int i;
		for (i = 0; i < values.length && values[i] != null; ++i) {
		}
		return i;
	}
}

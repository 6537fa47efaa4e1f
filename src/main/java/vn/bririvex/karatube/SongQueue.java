/*
 * Keeps the play queue as a lazily created singleton list. Index 0 is the current song and the
 * rest are upcoming. swap and removeAt refuse index 0 and moveToFront refuses 0 and 1, so these
 * edits never displace the current song.
 */
package vn.bririvex.karatube;

import java.util.Collections;
import java.util.LinkedList;

public class SongQueue {
	private static SongQueue instance = null;
	
	public static SongQueue getInstance() {
		if (instance == null) {
			instance = new SongQueue();
		}
		return instance;
	}

	private final LinkedList<SongInfo> queue = new LinkedList<SongInfo>();

    private SongQueue() {
    }
    
    public void enqueue(SongInfo sInfo){
        queue.offer(sInfo);
    }
    
    public SongInfo dequeue(){
        return queue.poll();
    }

    /**
     * With zero or one song it appends; otherwise it inserts right after the current song: [A,B,C]
     * plus X gives [A,X,B,C].
     */
    public void insertNext(SongInfo sInfo){
        int size = this.size();
        if (size == 0 || size == 1) {
            queue.offer(sInfo);
        } else {
            queue.add(1, sInfo);
        }
    }

    public SongInfo peek() {
        return queue.peek();
    }

    public SongInfo getAt(int i) {
        return queue.get(i);
    }

    public void swap(int i, int j) {
        if (i > 0 && j > 0 &&
            i < queue.size() && j < queue.size()) {
            Collections.swap(queue, i, j);
        }
    }

    public void removeAt(int i){
        if (i > 0 && i < queue.size()) {
            queue.remove(i);
        }
    }

    /**
     * Moves song i to index 1, next after the current one: [A,B,C,D] with i 3 gives [A,D,B,C].
     */
    public void moveToFront(int i) {
        if (i > 1 && i < queue.size()) {
            SongInfo inst = queue.get(i);
            queue.remove(i);
            queue.add(1, inst);
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void clear() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }

    public SongInfo getNext() {
        if (queue.size() > 1) {
            return queue.get(1);
        }
        return null;
    }

    public SongInfo getCurrent() {
        if (queue.size() > 0) {
            return queue.get(0);
        }
        return null;
    }

    /**
     * Joins the upcoming songs with newlines, skipping index 0: [A,B,C] gives "B\nC", and one song
     * or none gives "".
     */
    public String serialize() {
        String data = "";
        int size = queue.size();
        for (int i = 1; i < size; i++) {
            data += getAt(i).toString();
            if (i < size - 1) {
                data += "\n";
            }
        }
        return data;
    }
}

package vn.bririvex.karatube;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class SongQueue {
	private static SongQueue instance = null;
	
	public static SongQueue getInstance() {
		if (instance == null) {
			instance = new SongQueue();
		}
		return instance;
	}

	private final Queue<SongInfo> queue = new LinkedList<SongInfo>();

    private SongQueue() {
    }
    
    public void enqueue(SongInfo sInfo){
        queue.offer(sInfo);
    }
    
    public SongInfo dequeue(){
        return queue.poll();
    }

    public void insertNext(SongInfo sInfo){
        int size = this.size();
        if (size == 0 || size == 1) {
            queue.offer(sInfo);
        } else {
            ((LinkedList<SongInfo>)queue).add(1, sInfo);
        }
    }

    public SongInfo peek() {
        return queue.peek();
    }

    public SongInfo getAt(int i) {
        return ((LinkedList<SongInfo>)queue).get(i);
    }

    public void swap(int i, int j) {
        if (i > 0 && j > 0 &&
            i < queue.size() && j < queue.size()) {
            Collections.swap((LinkedList<SongInfo>)queue, i, j);
        }
    }

    public void removeAt(int i){
        if (i > 0 && i < queue.size()) {
            ((LinkedList<SongInfo>)queue).remove(i);
        }
    }

    public void moveToFront(int i) {
        if (i > 1 && i < queue.size()) {
            SongInfo inst = ((LinkedList<SongInfo>)queue).get(i);
            ((LinkedList<SongInfo>)queue).remove(i);
            ((LinkedList<SongInfo>)queue).add(1, inst);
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
            return ((LinkedList<SongInfo>)queue).get(1);
        }
        return null;
    }

    public SongInfo getCurrent() {
        if (queue.size() > 0) {
            return ((LinkedList<SongInfo>)queue).get(0);
        }
        return null;
    }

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

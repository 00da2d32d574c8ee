/*
 * Holds the top-level list of TSopElement objects for one message and turns it into a byte array
 * or fills it from a ByteBuffer. toBytes sizes its buffer from getTotalLength, sorts the elements
 * by getIndexZ, then writes each in turn; parseBytes sorts the same way and reads each in turn, so
 * both sides walk fields in one order. Sorting reorders the shared list itself. The list must
 * exist, through an init overload or setElements, before addElement or parseBytes.
 */
package com.solvetec.gcl.content.ctsop.pack;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TSopContent implements Serializable {
    /**
     * Public and replaced, not copied, by init(List) and setElements; the sorts in toBytes and
     * parseBytes reorder it.
     */
    public List<TSopElement> elements;

    public void init() {
        elements = new ArrayList<TSopElement>();
    }

    public void init(TSopElement tSopElement) {
        elements = new ArrayList<TSopElement>();
        addElement(tSopElement);
    }

    public void init(List<TSopElement> elements) {
        this.elements = elements;
    }

    /**
     * Does nothing while the list is null or when given null.
     */
    public void addElement(TSopElement tSopElement) {
        if (elements != null && tSopElement != null) {
            elements.add(tSopElement);
        }
    }

    public List<TSopElement> getElements() {
        return elements;
    }

    public void setElements(List<TSopElement> elements) {
        this.elements = elements;
    }

    /**
     * Within each element, in list order, it checks name, then jym, then type, all ignoring case;
     * the first element matching any of them is returned.
     */
    public TSopElement getElement(String name) {
        if (elements == null || name == null) {
            return null;
        }
        TSopElement tElement = null;
        for (Iterator<TSopElement> iterator = elements.iterator(); iterator.hasNext();) {
            tElement = iterator.next();
            if (name.equalsIgnoreCase(tElement.getName())) {
                return tElement;
            }
            if (name.equalsIgnoreCase(tElement.getJym())) {
                return tElement;
            }
            if (name.equalsIgnoreCase(tElement.getType())) {
                return tElement;
            }

        }
        return null;
    }

    /**
     * Each element uses its own isLen and type; top-level elements inherit nothing.
     */
    public int getTotalLength() {
        int result = 0;
        if (elements == null) {
            return result;
        }

        TSopElement tElement = null;
        for (int i = 0; i < elements.size(); i++) {
            tElement = elements.get(i);
            result += tElement.getTotalLength(tElement.getIsLen(), tElement.getType());
        }

        return result;
    }

    public byte[] toBytes() {
        byte result[] = new byte[0];
        if (elements == null) {
            return result;
        }
        // The buffer is exactly the counted total; writing more than that raises
        // BufferOverflowException, and order does not change the sum, so counting before the sort
        // is fine.
        ByteBuffer byteBuffer = ByteBuffer.allocate(getTotalLength());
        TSopElement tElement = null;
        // Ascending by indexZ; Collections.sort is stable, so equal values keep their list order,
        // e.g. indexZ 3, 1, 2 becomes 1, 2, 3.
        Collections.sort(elements, new Comparator<TSopElement>() {
            @Override
            public int compare(TSopElement o1, TSopElement o2) {
                if (o1.getIndexZ() < o2.getIndexZ()) {
                    return -1;
                } else if (o1.getIndexZ() == o2.getIndexZ()) {
                    return 0;
                } else if (o1.getIndexZ() > o2.getIndexZ()) {
                    return 1;
                }
                return 0;
            }

        });

        for (int i = 0; i < elements.size(); i++) {
            tElement = elements.get(i);
            tElement.toBytes(byteBuffer, tElement.getIsLen(), tElement.getType());
        }

        result = positionBytes(byteBuffer);

        return result;
    }

    /**
     * elements must be non-null; reading starts at the buffer's current position and advances it.
     */
    public void parseBytes(ByteBuffer byteBuffer) {
        TSopElement tElement = null;
        Collections.sort(elements, new Comparator<TSopElement>() {
            @Override
            public int compare(TSopElement o1, TSopElement o2) {
                if (o1.getIndexZ() < o2.getIndexZ()) {
                    return -1;
                } else if (o1.getIndexZ() == o2.getIndexZ()) {
                    return 0;
                } else if (o1.getIndexZ() > o2.getIndexZ()) {
                    return 1;
                }
                return 0;
            }

        });
        for (int i = 0; i < elements.size(); i++) {
            tElement = elements.get(i);
            tElement.parseBytes(byteBuffer, tElement.getIsLen(), tElement.getType());
        }
    }

    /**
     * flip sets the limit to the bytes written, so the array holds exactly those, e.g. a 10-byte
     * buffer with 10 bytes written gives 10 bytes.
     */
    byte[] positionBytes(ByteBuffer byteBuffer) {
        byte data[] = null;
        byteBuffer.flip();
        data = new byte[byteBuffer.limit()];
        byteBuffer.get(data, 0, byteBuffer.limit());
        return data;
    }

}

/*
 * Parses a class file held in a byte array into header values and Vectors of constant pool
 * entries, interfaces, fields, methods and attributes, lets callers append constant pool entries,
 * and writes everything back out with toByteArray. read must run first, since the pool lookups,
 * the add methods and toByteArray all work on the Vectors it fills. The pool Vector is 0-based
 * while class-file indices are 1-based, so every lookup subtracts one, and long and double entries
 * get a placeholder slot to keep the two aligned. The add methods append to the pool and raise
 * constant_pool_count, which toByteArray writes back. It also works out how many stack slots a
 * method descriptor's parameters and return value take.
 */
package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RawClass {
    int magic; 
    int minor_version;
    int major_version;
    /**
     * Follows the class-file rule of being one more than the number of pool slots: with a count of
     * 10, the Vector holds 9 elements for indices 1 to 9.
     */
    int constant_pool_count;
    Vector constantPool;
    int access_flags;
    int this_class;
    int super_class;
    int interface_count;
    Vector interfaces;
    int field_count;
    Vector fields;
    int method_count;
    Vector methods;     
    int attribute_count;
    Vector attributes;
    
    public int getConstantPoolCount() {
        return constant_pool_count;
    }
    
    /**
     * Get the raw constant pool.
     */
    public Vector getConstantPool() {
        return constantPool;
    }
    
    public int getAccessFlags() {
        return access_flags;
    }
    
    /**
     * Get the methods.
     */
    public Vector getMethods() {
        return methods;
    }
    
    /**
     * Get the constant pool index of the name of this class.
     * @returns the index
     */
    public int getThisClassNameIndex() {
        // this_class is a 1-based pool index, so the element at this_class-1 is its entry; the
        // cast requires that entry to be a ConstantClass.
        ConstantClass clazz = (ConstantClass)constantPool.elementAt(this_class-1);
        return clazz.getNameIndex();    
    }
    
    public String getThisClassName() {
        int nameIndex = getThisClassNameIndex();
        // This is a second hop: the Class entry holds only the index of a Utf8 entry, which
        // carries the actual name text.
        ConstantUtf8 name = (ConstantUtf8)constantPool.elementAt(nameIndex-1);
        return name.getString();
    }
        
    /**
     * Get the constant pool index of the name of the super class.
     * @returns the index, or 0 if none (e.g. java/lang/Object)
     */
    public int getSuperClassNameIndex() {
        short ret = 0;
        // A super_class of 0 means the class has no superclass; skipping the lookup avoids
        // elementAt(-1).
        if (super_class != 0) {
            ConstantClass clazz = (ConstantClass)constantPool.elementAt(super_class-1);
            ret = clazz.getNameIndex();    
        }
        return ret;
    }  
    
    /**
     * Get the name of the super class.
     * @returns the name, or null if none (e.g. java/lang/Object)
     */
    public String getSuperClassName() {
        int nameIndex;
        String ret=null;
        nameIndex = getSuperClassNameIndex();
        // A zero index from getSuperClassNameIndex becomes a null name here.
        if (nameIndex != 0) {
            ConstantUtf8 name = (ConstantUtf8)constantPool.elementAt(nameIndex-1);
            ret = name.getString();
        }
        return ret;
    }  

    /**
     * Get the names of the interfaces that this class implements.
     */
    public String[] getInterfaceNames() {
        // The array is sized from interface_count, and each ClassInterface resolves its name
        // through the pool it was given when read built it.
        String[] iNames = new String[interface_count];
        for (int i=0; i<interface_count; i++) {
            ClassInterface ci = (ClassInterface)interfaces.elementAt(i);
            iNames[i] = ci.getName();
        }
        return iNames;
    }
        
    /**
     * Read a class.
     * @param name name of the class
     * @param bytes byte array that contains the class data
     */
    public void read(String name, byte[] bytes) throws IOException {
        ByteArrayInputStream bais= new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        // DataInputStream reads big-endian values, which is the byte order of the class file
        // format.
        this.magic = dis.readInt(); // magic
        if (this.magic != 0xcafebabe) {
            // throw exception
            throw new IOException(RB.getString(this, "RawClass.BadMagic",  name));
        }
        this.minor_version  = dis.readUnsignedShort(); // minor version
        this.major_version = dis.readUnsignedShort(); // major version
        this.constant_pool_count = dis.readUnsignedShort(); // constant pool count

        // The pool must be parsed first, because the interface, method and attribute objects built
        // below are handed this Vector.
        constantPool = readConstantPool(name, dis, constant_pool_count);   
        if (constantPool==null) {
            throw new IOException(RB.getString(this, "RawClass.InvalidConstantPool",  name));
        }
        this.access_flags = dis.readUnsignedShort();
        this.this_class = dis.readUnsignedShort();
        this.super_class = dis.readUnsignedShort();
        this.interface_count = dis.readUnsignedShort();

        this.interfaces = new Vector();
        // Each reader consumes its own bytes from dis, so these loops must keep class-file order:
        // interfaces, fields, methods, then attributes.
        for (int i=0; i<interface_count; i++) {
            ClassInterface ci = new ClassInterface(this.constantPool);
            ci.read(dis);
            this.interfaces.addElement(ci);      
        }    
            
        this.field_count = dis.readUnsignedShort();
        this.fields = new Vector();
        for (int i=0; i<field_count; i++) {
            // Unlike the other members, fields are built without a reference to the constant pool.
            ClassField f = new ClassField();
            f.read(dis);
            this.fields.addElement(f);      
        }

        this.method_count  = dis.readUnsignedShort();
        this.methods = new Vector();
        for (int i=0; i<method_count; i++) {
            ClassMethod m = new ClassMethod(this.constantPool);
            m.read(dis);
            this.methods.addElement(m);      
        }

        this.attribute_count = dis.readUnsignedShort(); 
        this.attributes = new Vector();
        for (int i=0; i<attribute_count; i++) {
            ClassAttribute ca = new ClassAttribute(this.constantPool);
            ca.read(dis);
            this.attributes.addElement(ca);      
        }
    }
    
    /**
     * Convert to byte array.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Values are written in the same order read consumed them, so the output is laid out as a
        // class file again.
        dos.writeInt(this.magic);
        dos.writeShort(this.minor_version);
        // Version 50 at most, so that methods whose StackMapTable was dropped are verified
        // without one.
        dos.writeShort(Math.min(this.major_version, 50));
        dos.writeShort(this.constant_pool_count);
        // The bound count-1 matches the number of slots, including placeholders and any entries
        // appended through addConstantPoolEntry, since that method raises the count along with the
        // Vector.
        for (int i=0; i<this.constant_pool_count-1; i++) {
            ConstantInterface ci = (ConstantInterface)this.constantPool.elementAt(i);
            ci.write(dos);
        }
        dos.writeShort(this.access_flags);
        dos.writeShort(this.this_class);
        dos.writeShort(this.super_class);
        dos.writeShort(this.interface_count);
        for (int i=0; i<this.interface_count; i++) {
            ClassInterface ci = (ClassInterface)this.interfaces.elementAt(i);
            ci.write(dos);
        }  
        
        dos.writeShort(this.field_count);
        for (int i=0; i<this.field_count; i++) {
            ClassField f = (ClassField)this.fields.elementAt(i);
            f.write(dos);
        }  
        
        // Counts are written from the count fields, not from the Vector sizes, so only the first
        // method_count elements are written; changing the Vector from getMethods needs the count
        // kept in step.
        dos.writeShort(this.method_count);
        for (int i=0; i<this.method_count; i++) {
            ClassMethod m = (ClassMethod)this.methods.elementAt(i);
            m.write(dos);
        }  
        
        dos.writeShort(this.attribute_count);
        for (int i=0; i<this.attribute_count; i++) {
            ClassAttribute ca = (ClassAttribute)this.attributes.elementAt(i);
            ca.write(dos);
        }  
        return baos.toByteArray();
    }        

    
    
    /**
     * Reads count-1 pool slots, choosing the entry class from each tag byte. On an unrecognised
     * tag it prints a message and returns null, which read turns into an IOException.
     */
    protected Vector readConstantPool(String name, DataInputStream dis, int count) 
        throws IOException {
        ConstantInterface ci;
        Vector v = new Vector();
        byte tag;
        
        for (int cp_i = 1; cp_i < count; cp_i++) {
            switch(tag = dis.readByte()) {
            case 7:							
                ci = new ConstantClass();
                break;
                
            case 6:							
                ci = new ConstantDouble();
                break;
                
            case 9:							
                ci = new ConstantFieldref();
                break;
                
            case 4:							 
                ci = new ConstantFloat();
                break;
                
            case 3:							
                ci = new ConstantInteger();
                break;
                
            case 11:							
                ci = new ConstantInterfaceMethodref();
                break;
                
            case 5:							
                ci = new ConstantLong();
                break;
                
            case 10:							
                ci = new ConstantMethodref();
                break;
                
            case 12:							
                ci = new ConstantNameAndType();
                break;
                
            case 8:							
                ci = new ConstantString();
                break;
                
            case 1:							
                ci = new ConstantUtf8();
                break;
            
            default:
                System.out.println(RB.getString(this, "RawClass.UnknownTag",  ""+tag, name));
                return null;
            }	    
            // The tag byte is already consumed, so each entry reads only its own body.
            ci.read(dis);
            v.addElement(ci);
            
            if ((tag == 5) || 	 // tag CONSTANT_Long and CONSTANT_Double
                (tag == 6)) {    // have to take 2 CPOINTERs
                // Long and double take two indices, so a BaseConstant placeholder keeps Vector
                // position equal to index-1: a long at index 4 also fills index 5, and the next
                // entry, index 6, sits at position 5.
                cp_i++;
                v.addElement(new BaseConstant());
            }
        }
        return v;
    }     
        
    public ConstantInterface getConstantEntry(short ndx) {
        // ndx is 1-based; 0 or a value past the end makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        return (ConstantInterface)constantPool.elementAt(ndx-1);
    }      
        
    public String getConstantUtf8(short ndx) {
        String s = null;
        ConstantInterface ci = getConstantEntry(ndx);
        // Any non-Utf8 entry, including a long or double placeholder, yields null.
        if (ci instanceof ConstantUtf8) {
            s = ((ConstantUtf8)ci).getString();
        }
        return s;
    }
    
    public short findConstantPoolUtf8(String s) {
        ConstantInterface ci;
        // -1 marks "not found", since valid pool indices start at 1.
        short ret =- 1;
        int count;
        
        count = constantPool.size();
        // A linear scan that stops at the first match, so duplicate strings resolve to the lowest
        // index.
        for (int i=0; i<count; i++) {
            ci = (ConstantInterface)constantPool.elementAt(i);
            if (ci instanceof ConstantUtf8) {
                if (((ConstantUtf8)ci).getString().equals(s)) {
                    ret = (short)(i+1);
                    break;
                }
            }
        }
        return ret;
    }     
    
    /**
     * Add a new constant entry to the constant pool.
     */
    protected short addConstantPoolEntry(ConstantInterface ci) {
        short ret;
        synchronized (this) {
            // The old count is the new entry's index: with count 10 (slots 1 to 9), the entry
            // lands at position 9, index 10, and the count becomes 11. The lock keeps the append
            // and the increment paired.
            constantPool.addElement(ci);
            ret = (short)constant_pool_count;     
            constant_pool_count++;
        }
        return ret;
    }
    
    public short addConstantPoolUtf8(String s) {
        short ret = findConstantPoolUtf8(s);
        // An existing Utf8 entry with the same text is reused rather than duplicated.
        if (ret == -1) {
            ret = addConstantPoolEntry(new ConstantUtf8(s));
        }    
        return ret;
    }
    
    /**
     * Add a string reference to the constant pool. 
     */
    public short addConstantPoolString(String s) {
        ConstantInterface ci;
        int count;
        ConstantString cs = null;
        short ret = addConstantPoolUtf8(s);

        // look for de-dupe
        count = constantPool.size();
        // Looks for a String entry whose string_index is the Utf8 index just found or added; on a
        // match, ret switches to that String entry's own index.
        for (int i=0; i<count; i++) {
            ci = (ConstantInterface)constantPool.elementAt(i);
            if (ci instanceof ConstantString) {
                if (((ConstantString)ci).getStringIndex( ) == ret) {
                    cs = (ConstantString)ci;
                    ret = (short)(i+1);
                    break;
                }
            }
        }
        
        // not found, add a new one
        if (cs==null) {
            // ret still holds the Utf8 index here, because the loop changes it only on a match.
            ret = addConstantPoolEntry(new ConstantString(ret));
        }    
        return ret;
    }
        
    public short addConstantPoolNameAndType(String name, String desc) {
        short ndx1 = addConstantPoolUtf8(name);
        short ndx2 = addConstantPoolUtf8(desc);
        // The Utf8 parts are reused, but each call appends a new NameAndType entry.
        return addConstantPoolEntry(new ConstantNameAndType(ndx1,ndx2));        
    }

    public short addConstantPoolClass(String cls) {
        short ndx = addConstantPoolUtf8(cls);
        // As with NameAndType, only the name is reused; a new Class entry is appended on each
        // call.
        return addConstantPoolEntry(new ConstantClass(ndx));        
    }
    
    public short addConstantPoolMethodref(String cls, String name, String desc) {
        short nameType_index = addConstantPoolNameAndType(name, desc);
        // Both parts are appended before the Methodref itself, so its index is the highest of the
        // three.
        short class_index = addConstantPoolClass(cls);
        return addConstantPoolEntry(new ConstantMethodref(class_index,nameType_index));        
    }

    // in most cases, just return 1
    public int getTypeSize(String desc) {
        // "D" (double) and "J" (long) take two stack slots; any other descriptor, including object
        // and array descriptors, counts as one.
        int ret = 1;
        if (desc.equals("D") || desc.equals("J")) ret = 2;        
        return ret;
    }
        
    public int getCallStackSize(String desc) {
        int i;
        boolean inArray;
        int ret = 0;
        
        // Extract the parameters
        i = desc.indexOf(")");
        // With no ")", desc is scanned unchanged; for "()V" the parameter text is empty, so the
        // loop is skipped and 0 is returned.
        if (i > 0) desc = desc.substring(1,i);

        inArray = false;
        while (desc.length() != 0) {
            if (desc.startsWith("[")) {
                inArray = true;
                desc = desc.substring(1);
                continue;
            } else if (desc.startsWith("L")) {
                ret++;
                inArray = false;                
                // Jumps past the terminating ';' so the letters of the class name are not counted
                // as types.
                desc = desc.substring(desc.indexOf(";")+1);
                continue;
            } else if (inArray) {
                ret++;
                inArray = false;                
            } else {
                ret += getTypeSize(desc.substring(0,1));
            }
            // On the last character, the loop breaks instead of taking a substring of an empty
            // remainder.
            if (desc.length() > 1) {
                inArray = false;
                desc = desc.substring(1);
            } else break;
        }

        return ret;
    }
      
    public int getReturnStackSize(String desc) {
        int i;
        int ret = 0;
        
        // Extract the return
        i = desc.indexOf(")");
        if (i > 0) {
            // The text after ")" is the return descriptor; for "(I)J" it is "J", which gives 2.
            desc = desc.substring(i+1);
            ret = getTypeSize(desc);
        }    
            

        return ret;
    }
           
    
}

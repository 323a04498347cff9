/*
 * Maps single-byte JVM instruction codes to Opcode records holding the mnemonic, the number of
 * operand bytes, and how many stack slots the instruction pops and pushes. The 256-slot table is
 * built lazily on the first call to getOpcodes and then cached in a static field. Both lookup
 * methods reach the table through getOpcodes rather than reading the field directly. Lookup by
 * number is a direct array index, while lookup by name is a linear scan. The two addOpcode
 * overloads are the only code that fills slots, and the four-argument one records zero pops and
 * pushes.
 */
package cydarex.jrun.interceptor;

/**
 * Build a static table of opcodes and names so we can look them up later
 * 
 */
public class OpcodeTable
{

    /**
     * Stays null until the first getOpcodes call. After that it holds one shared 256-entry array
     * indexed by opcode byte, with null in every slot that no addOpcode call fills.
     */
    static Opcode[] table;
    
    /**
     * Indexes the array directly, so code must be in 0..255 or an ArrayIndexOutOfBoundsException
     * is thrown. A byte read as a signed Java byte must be masked first: 0xB6 as a byte is -74 and
     * fails, while (b & 0xFF) gives 182, invokevirtual. Unassigned codes such as 186 return null.
     */
    public static Opcode getOpcode( int code ) {
        return getOpcodes()[code]; 
    }

    /**
     * Scans the slots in code order and returns the first entry whose name matches exactly, since
     * String.equals is case-sensitive. For example, "ILOAD" finds nothing while "iload" returns
     * code 21.
     */
    public static Opcode getOpcode( String name ) {
        Opcode[] opcodes = getOpcodes();
        for ( int i=0; i<opcodes.length; i++ )
        {
            // Slots with no entry, such as 186 and 203 to 253, are null and must be skipped before
            // calling getName.
            if ( opcodes[i] == null )
                continue;
            if ( opcodes[i].getName().equals( name ) )
                return opcodes[i]; 
        }
        // An unknown name is signalled by null after the full scan, not by an exception, so
        // callers must check the result.
        return null;
    }

    /**
     * Every public lookup funnels through here, so the first caller pays for building the table
     * and later callers just take the lock and get the cached array back.
     */
    public static synchronized Opcode[] getOpcodes()
    {
        // The method is synchronized, so the table is built and filled once before any caller
        // sees it.
        if ( table == null )
        {
            // Sized 256 so any unsigned opcode byte is a valid index; slots never assigned below
            // stay null.
            table = new Opcode[256];
            // fill up the table here
            // format: number of operand bytes following the opcode, -1 for variable length
    
            /* These are for constants and initialize */
            addOpcode( table,   0, 0, "nop" );
            // The last two arguments are stack slots popped and pushed; aconst_null consumes
            // nothing and leaves one reference.
            addOpcode( table,   1, 0, "aconst_null", 0, 1 ); 
            addOpcode( table,   2, 0, "iconst_m1", 0, 1 );
            addOpcode( table,   3, 0, "iconst_0", 0, 1 );
            addOpcode( table,   4, 0, "iconst_1", 0, 1 );
            addOpcode( table,   5, 0, "iconst_2", 0, 1 );
            addOpcode( table,   6, 0, "iconst_3", 0, 1 );
            addOpcode( table,   7, 0, "iconst_4", 0, 1 );
            addOpcode( table,   8, 0, "iconst_5", 0, 1 );
            // Long and double constants push 2, since each of those values fills two operand-stack
            // slots.
            addOpcode( table,   9, 0, "lconst_0", 0, 2 );
            addOpcode( table,  10, 0, "lconst_1", 0, 2 );
            addOpcode( table,  11, 0, "fconst_0", 0, 1 );
            addOpcode( table,  12, 0, "fconst_1", 0, 1 );
            addOpcode( table,  13, 0, "fconst_2", 0, 1 );
            addOpcode( table,  14, 0, "dconst_0", 0, 2 );
            addOpcode( table,  15, 0, "dconst_1", 0, 2 );
            addOpcode( table,  16, 1, "bipush", 0, 1 );
            // sipush carries a two-byte signed immediate, so its format is 2 while bipush takes 1.
            addOpcode( table,  17, 2, "sipush", 0, 1 );
            addOpcode( table,  18, 1, "ldc", 0, 1 );
            addOpcode( table,  19, 2, "ldc_w", 0, 1 );
            addOpcode( table,  20, 2, "ldc2_w", 0, 2 );
    
            /* These are for loading and storing locals and array elements */
            addOpcode( table,  21, 1, "iload", 0, 1 );
            addOpcode( table,  22, 1, "lload", 0, 2 );
            addOpcode( table,  23, 1, "fload", 0, 1 );
            addOpcode( table,  24, 1, "dload", 0, 2 );
            addOpcode( table,  25, 1, "aload", 0, 1 );
            addOpcode( table,  26, 0, "iload_0", 0, 1 );
            addOpcode( table,  27, 0, "iload_1", 0, 1 );
            addOpcode( table,  28, 0, "iload_2", 0, 1 );
            addOpcode( table,  29, 0, "iload_3", 0, 1 );
            addOpcode( table,  30, 0, "lload_0", 0, 2 );
            addOpcode( table,  31, 0, "lload_1", 0, 2 );
            addOpcode( table,  32, 0, "lload_2", 0, 2 );
            addOpcode( table,  33, 0, "lload_3", 0, 2 );
            addOpcode( table,  34, 0, "fload_0", 0, 1 );
            addOpcode( table,  35, 0, "fload_1", 0, 1 );
            addOpcode( table,  36, 0, "fload_2", 0, 1 );
            addOpcode( table,  37, 0, "fload_3", 0, 1 );
            addOpcode( table,  38, 0, "dload_0", 0, 2 );
            addOpcode( table,  39, 0, "dload_1", 0, 2 );
            addOpcode( table,  40, 0, "dload_2", 0, 2 ); 
            addOpcode( table,  41, 0, "dload_3", 0, 2 );
            addOpcode( table,  42, 0, "aload_0", 0, 1 ); 
            addOpcode( table,  43, 0, "aload_1", 0, 1 ); 
            addOpcode( table,  44, 0, "aload_2", 0, 1 );
            addOpcode( table,  45, 0, "aload_3", 0, 1 );
            // Array loads pop the array reference and the index, hence 2, then push 1 or 2 slots
            // by element width.
            addOpcode( table,  46, 0, "iaload", 2, 1 );
            addOpcode( table,  47, 0, "laload", 2, 2 );
            addOpcode( table,  48, 0, "faload", 2, 1 );
            addOpcode( table,  49, 0, "daload", 2, 2 );
            addOpcode( table,  50, 0, "aaload", 2, 1 );
            addOpcode( table,  51, 0, "baload", 2, 1 );
            addOpcode( table,  52, 0, "caload", 2, 1 );
            addOpcode( table,  53, 0, "saload", 2, 1 );
            addOpcode( table,  54, 1, "istore", 1, 0 );
            addOpcode( table,  55, 1, "lstore", 2, 0 );
            addOpcode( table,  56, 1, "fstore", 1, 0 );
            addOpcode( table,  57, 1, "dstore", 2, 0 );
            addOpcode( table,  58, 1, "astore", 1, 0 );
            addOpcode( table,  59, 0, "istore_0", 1, 0 );
            addOpcode( table,  60, 0, "istore_1", 1, 0 );
            addOpcode( table,  61, 0, "istore_2", 1, 0 );
            addOpcode( table,  62, 0, "istore_3", 1, 0 );
            addOpcode( table,  63, 0, "lstore_0", 2, 0 );
            addOpcode( table,  64, 0, "lstore_1", 2, 0 );
            addOpcode( table,  65, 0, "lstore_2", 2, 0 );
            addOpcode( table,  66, 0, "lstore_3", 2, 0 );
            addOpcode( table,  67, 0, "fstore_0", 1, 0 );
            addOpcode( table,  68, 0, "fstore_1", 1, 0 );
            addOpcode( table,  69, 0, "fstore_2", 1, 0 );
            addOpcode( table,  70, 0, "fstore_3", 1, 0 );
            addOpcode( table,  71, 0, "dstore_0", 2, 0 );
            addOpcode( table,  72, 0, "dstore_1", 2, 0 );
            addOpcode( table,  73, 0, "dstore_2", 2, 0 );
            addOpcode( table,  74, 0, "dstore_3", 2, 0 );
            addOpcode( table,  75, 0, "astore_0", 1, 0 );
            addOpcode( table,  76, 0, "astore_1", 1, 0 );
            addOpcode( table,  77, 0, "astore_2", 1, 0 );
            addOpcode( table,  78, 0, "astore_3", 1, 0 );
            addOpcode( table,  79, 0, "iastore", 3, 0 );
            // lastore pops 4: the array reference, the index and a two-slot long value. The
            // int-width stores pop 3.
            addOpcode( table,  80, 0, "lastore", 4, 0 );
            addOpcode( table,  81, 0, "fastore", 3, 0 );
            addOpcode( table,  82, 0, "dastore", 4, 0 );
            addOpcode( table,  83, 0, "aastore", 3, 0 );
            addOpcode( table,  84, 0, "bastore", 3, 0 );
            addOpcode( table,  85, 0, "castore", 3, 0 );
            addOpcode( table,  86, 0, "sastore", 3, 0 );
            addOpcode( table,  87, 0, "pop", 1, 0 );
            // pop2 and the dup2 family count slots, not values, so 2 here may be one long or two
            // int-sized items.
            addOpcode( table,  88, 0, "pop2", 2, 0 );
            addOpcode( table,  89, 0, "dup", 1, 2 );
            addOpcode( table,  90, 0, "dup_x1", 1, 2 );
            addOpcode( table,  91, 0, "dup_x2", 1, 2 );
            addOpcode( table,  92, 0, "dup2", 2, 4 );
            addOpcode( table,  93, 0, "dup2_x1", 2, 4 );
            addOpcode( table,  94, 0, "dup2_x2", 2, 4 );
            addOpcode( table,  95, 0, "swap", 2, 2 );
    
            /* These are for integer, long, float, and double arithmetic. */
            addOpcode( table,  96, 0, "iadd", 2, 1 );
            // Two-slot arithmetic pops two long operands, 4 slots, and pushes a 2-slot result.
            addOpcode( table,  97, 0, "ladd", 4, 2 );
            addOpcode( table,  98, 0, "fadd", 2, 1 );
            addOpcode( table,  99, 0, "dadd", 4, 2 );
            addOpcode( table, 100, 0, "isub", 2, 1 );
            addOpcode( table, 101, 0, "lsub", 4, 2 );
            addOpcode( table, 102, 0, "fsub", 2, 1 );
            addOpcode( table, 103, 0, "dsub", 4, 2 );
            addOpcode( table, 104, 0, "imul", 2, 1 );
            addOpcode( table, 105, 0, "lmul", 4, 2 );
            addOpcode( table, 106, 0, "fmul", 2, 1 );
            addOpcode( table, 107, 0, "dmul", 4, 2 );
            addOpcode( table, 108, 0, "idiv", 2, 1 );
            addOpcode( table, 109, 0, "ldiv", 4, 2 );
            addOpcode( table, 110, 0, "fdiv", 2, 1 );
            addOpcode( table, 111, 0, "ddiv", 4, 2 );
            addOpcode( table, 112, 0, "irem", 2, 1 );
            addOpcode( table, 113, 0, "lrem", 4, 2 );
            addOpcode( table, 114, 0, "frem", 2, 1 );
            addOpcode( table, 115, 0, "drem", 4, 2 );
            addOpcode( table, 116, 0, "ineg", 1, 1 );
            addOpcode( table, 117, 0, "lneg", 2, 2 );
            addOpcode( table, 118, 0, "fneg", 1, 1 );
            addOpcode( table, 119, 0, "dneg", 2, 2 );
            addOpcode( table, 120, 0, "ishl", 2, 1 );
            // Long shifts pop 3: a two-slot long plus a one-slot int shift count.
            addOpcode( table, 121, 0, "lshl", 3, 2 );
            addOpcode( table, 122, 0, "ishr", 2, 1 );
            addOpcode( table, 123, 0, "lshr", 3, 2 );
            addOpcode( table, 124, 0, "iushr", 2, 1 );
            addOpcode( table, 125, 0, "lushr", 3, 2 );
            addOpcode( table, 126, 0, "iand", 2, 1 );
            addOpcode( table, 127, 0, "land", 4, 2 );
            addOpcode( table, 128, 0, "ior", 2, 1 );
            addOpcode( table, 129, 0, "lor", 4, 2 );
            addOpcode( table, 130, 0, "ixor", 2, 1 );
            addOpcode( table, 131, 0, "lxor", 4, 2 );
            // iinc uses the four-argument overload, so its pops and pushes are recorded as 0. Its
            // two operand bytes are the local index and the signed increment.
            addOpcode( table, 132, 2, "iinc" );
    
            /* These are for conversion between integer, long, float, and double. */
            addOpcode( table, 133, 0, "i2l", 1, 2 );
            addOpcode( table, 134, 0, "i2f", 1, 1 );
            addOpcode( table, 135, 0, "i2d", 1, 2 );
            addOpcode( table, 136, 0, "l2i", 2, 1 );
            addOpcode( table, 137, 0, "l2f", 2, 1 );
            addOpcode( table, 138, 0, "l2d", 2, 2 );
            addOpcode( table, 139, 0, "f2i", 1, 1 );
            addOpcode( table, 140, 0, "f2l", 1, 2 );
            addOpcode( table, 141, 0, "f2d", 1, 2 );
            addOpcode( table, 142, 0, "d2i", 2, 1 );
            addOpcode( table, 143, 0, "d2l", 2, 2 );
            addOpcode( table, 144, 0, "d2f", 2, 1 );
            addOpcode( table, 145, 0, "i2b", 1, 1 );
            addOpcode( table, 146, 0, "i2c", 1, 1 );
            addOpcode( table, 147, 0, "i2s", 1, 1 );
    
            /* These are for comparisons of longs, floats, and doubles. */
            addOpcode( table, 148, 0, "lcmp", 4, 1 );
            addOpcode( table, 149, 0, "fcmpl", 2, 1 );
            addOpcode( table, 150, 0, "fcmpg", 2, 1 );
            addOpcode( table, 151, 0, "dcmpl", 4, 1 );
            addOpcode( table, 152, 0, "dcmpg", 4, 1 );
    
            /* These are for branching. */
            addOpcode( table, 153, 2, "ifeq", 1, 0 );
            addOpcode( table, 154, 2, "ifne", 1, 0 );
            addOpcode( table, 155, 2, "iflt", 1, 0 );
            addOpcode( table, 156, 2, "ifge", 1, 0 );
            addOpcode( table, 157, 2, "ifgt", 1, 0 );
            addOpcode( table, 158, 2, "ifle", 1, 0 );
            addOpcode( table, 159, 2, "if_icmpeq", 2, 0 );
            addOpcode( table, 160, 2, "if_icmpne", 2, 0 );
            addOpcode( table, 161, 2, "if_icmplt", 2, 0 );
            addOpcode( table, 162, 2, "if_icmpge", 2, 0 );
            addOpcode( table, 163, 2, "if_icmpgt", 2, 0 );
            addOpcode( table, 164, 2, "if_icmple", 2, 0 );
            addOpcode( table, 165, 2, "if_acmpeq", 2, 0 );
            addOpcode( table, 166, 2, "if_acmpne", 2, 0 );
    
            /* These are for unconditional branching, switches and returns. */
            addOpcode( table, 167, 2, "goto"  );
            addOpcode( table, 168, 2, "jsr", 0, 1 );
            addOpcode( table, 169, 1, "ret" );
            // Switches are the variable-length (-1) entries, because their operand size depends on
            // padding and case count. A caller cannot step over them using format alone.
            addOpcode( table, 170, -1, "tableswitch", 1, 0 );
            addOpcode( table, 171, -1, "lookupswitch", 1, 0  );
            addOpcode( table, 172, 0, "ireturn" );
            addOpcode( table, 173, 0, "lreturn" );
            addOpcode( table, 174, 0, "freturn" );
            addOpcode( table, 175, 0, "dreturn" );
            addOpcode( table, 176, 0, "areturn" );
            addOpcode( table, 177, 0, "return" );
    
            /* These are for field manipulation and method invocation. */
            addOpcode( table, 178, 2, "getstatic", 0, -1 );
            addOpcode( table, 179, 2, "putstatic", -1, 0 );
            addOpcode( table, 180, 2, "getfield", 1, -1  );
            addOpcode( table, 181, 2, "putfield", -1, 0 );
            addOpcode( table, 182, 2, "invokevirtual", -1, -1 );
            addOpcode( table, 183, 2, "invokespecial", -1, -1 );
            addOpcode( table, 184, 2, "invokestatic", -1, -1 );
            // invokeinterface has four operand bytes, a two-byte index plus two further bytes,
            // unlike the two of the other invokes.
            addOpcode( table, 185, 4, "invokeinterface", -1, -1 );
    
            /* These are for new, newarray, anewarray, and arraylength. */
            addOpcode( table, 187, 2, "new", 0, 1 );
            addOpcode( table, 188, 1, "newarray", 1, 1 );
            addOpcode( table, 189, 2, "anewarray", 1, 1 );         
            addOpcode( table, 190, 0, "arraylength", 1, 1 );   
    
            /* These are for athrow, checkcast, instanceof, monitors, wide and multianewarray */
            addOpcode( table, 191, 0, "athrow" );       
            addOpcode( table, 192, 2, "checkcast", 1, 1 );
            addOpcode( table, 193, 2, "instanceof", 1, 1 ); 
            addOpcode( table, 194, 0, "monitorenter", 1, 0 );
            addOpcode( table, 195, 0, "monitorexit", 1, 0 );  
            addOpcode( table, 196, 0, "wide" );
            // multianewarray has three operand bytes, a two-byte class index and a one-byte
            // dimension count. It pops -1 because the number of slots it consumes is set by that
            // count.
            addOpcode( table, 197, 3, "multianewarray", -1, 1 );  
    
            /* These are for conditionally branching. */
            addOpcode( table, 198, 2, "ifnull", 1, 0 );
            addOpcode( table, 199, 2, "ifnonnull", 1, 0 );
    
            /* And for unconditionally branching those who need wide indices */
            addOpcode( table, 200, 4, "goto_w" );
            addOpcode( table, 201, 4, "jsr_w", 0, 1 );
            addOpcode( table, 202, 0, "breakpoint" );
    
            // Codes 203 through 253 receive no entry and stay null; only 254 and 255 are filled at
            // the top of the range.
            addOpcode( table, 254, 0, "impdep1" );
            addOpcode( table, 255, 0, "impdep2" );
        }

        // Returns the shared array itself, so changing a slot changes what every later lookup
        // sees.
        return table;
    }
    
    /**
     * Shortcut for entries given no stack counts, storing 0 pops and 0 pushes, as for nop, the
     * returns, goto and iinc.
     */
    protected static void addOpcode( Opcode[] opcodes, int code, int format, String name ) {
        addOpcode( opcodes, code, format, name, 0, 0 );
    }
    /**
     * Overwrites whatever is at opcodes[code], so a repeated code keeps the later entry. A code
     * outside 0..255 throws for the 256-length array.
     */
    protected static void addOpcode( Opcode[] opcodes, int code, int format, String name, int pops, int pushes ) {
        opcodes[code] = new Opcode( code, format, name, pops, pushes );
    }
}

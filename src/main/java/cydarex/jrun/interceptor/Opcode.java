/*
 * Describes one bytecode opcode with its numeric value, operand length, name and optional stack
 * pop/push counts, all fixed at construction and only read afterwards.
 */
package cydarex.jrun.interceptor;

public class Opcode {

	int opcode;
	/**
	 * Operand bytes that follow the opcode byte, not counting it; IndexInstruction.read doubles
	 * this for wide forms.
	 */
	int length;
	String name;
	/**
	 * pop and push stay 0 under the three-argument constructor, and toString then leaves them out.
	 */
	int pop;
	int push;

	public Opcode(int opcode, int length, String name) {
		this.opcode = opcode;
		this.length = length;
		this.name = name;
	}

	public Opcode(int opcode, int length, String name, int pop, int push) {
		this(opcode, length, name);
		this.pop = pop;
		this.push = push;
	}

	public int getOpcode() {
		return opcode;
	}

	public int getLength() {
		return length;
	}

	public String getName() {
		return name;
	}

	public int getPop() {
		return pop;
	}

	public int getPush() {
		return push;
	}

	/**
	 * Debug helper: show contents of this object as a string
	 */
	public String toString() {
		String result = name + " (opcode=" + opcode + " length=" + length;
		if (pop > 0) {
			result += " pop=" + pop;
		}
		if (push > 0) {
			result += " push=" + push;
		}
		result += ")";
		return result;
	}
}

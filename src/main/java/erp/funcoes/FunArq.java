/*
 * Instances carry no state, and convArq returns without doing anything.
 */
package erp.funcoes;

public class FunArq {

	public FunArq() {
	}
	public void convArq() {
	}
	
}

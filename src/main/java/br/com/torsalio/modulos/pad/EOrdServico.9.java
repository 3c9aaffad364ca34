package br.com.torsalio.modulos.pad;

import erp.base.DLOSVinc;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.telas.Aplicativo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Form actions that move the loaded service order between operational (STATUSOS) and financial
 * (STATUSFIN) states. Every write targets the row keyed by the company code, the master filial of
 * VDORDSERVICO and the code in txtCodOS.
 */
public class EOrdServico extends EVD implements PostListener,
CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener,
JComboBoxListener {
	
	private JTextFieldPad txtCodOS = new JTextFieldPad(4, 10, 0);
	
	private JTextFieldPad txtStatusOS = new JTextFieldPad(0, 2, 0);
	
	private JTextFieldPad txtStatusFin = new JTextFieldPad(0, 1, 0);
	
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);
	
	// Marca o pagamento parcial na OS.
	public void pagamentoParcialOS() {

		// Managers pass regardless. Anyone else needs the pay permission, which also gates loss,
		// archive and "a faturar".
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer o pagamento da OS!\n"
							+ "Favor solicitar o pagamento da OS para o usuário apropriado.");
			return;
		}

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "I";
		
		try {
			
			// The checks run in this order: items exist, not paid (P), not invoiced (F), order
			// closed (OF). Only then is the cashier password screen shown, so a user is never
			// asked for a password on an order that would be rejected anyway.
			if (tab.getRowCount() > 0) {
				
				if (!txtStatusFin.getVlrString().equals("P")) {
					
					if (!txtStatusFin.getVlrString().equals("F")) {
						
						if (txtStatusOS.getVlrString().equals("OF")) {
							
							if (mostraTelaPassCaixa()) {
								
								try {
									// Only the payment columns are written here. STATUSOS is left
									// as it is, so the order stays closed after a partial payment.
									sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=?, "
										+ "HORAPAGTOFAT='now', IDUSUPAGTOFAT='USER' "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement(sSQL);
									ps.setString(1, statusFin);
									ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
									ps.setInt(3, Aplicativo.iCodEmp);
									ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
									ps.setInt(5, txtCodOS.getVlrInteger());
									ps.execute();
									// Commits only when the connection is in manual-commit mode.
									// With auto-commit on, the execute has already taken effect.
									if (!con.getAutoCommit())
										con.commit();
								} catch (SQLException err) {
									Funcoes.mensagemErro(this, "Erro ao marcar Pagamento Parcial da OS!\n"
											+ humanizaErroBanco(err), true, con, err);
									err.printStackTrace();
								}

								// The reload runs after a failed update too, so the form shows
								// what the database actually holds.
								lcCampos.carregaDados();
								ps = null;
								sSQL = null;
								
								return;

							} else {

								Funcoes.mensagemErro(this, "Usuário não autorizado para essa operaão!\n"
										+ "OS não será marcada como Pagamento Parcial!");

								ps = null;
								sSQL = null;
								
								return;
							}
							
						} else {

							Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada anteriormente!");
						
						ps = null;
						sSQL = null;
						
						return;
					}
				} else {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\nOS não será marcada como Pagamento Parcial!");
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
		} finally {
			ps = null;
			sSQL = null;
		}

	}

	// Marca a OS como Prejuizo.
	public void prejuizoOS() {

		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para lançar em Prejuízo a OS!\n"
							+ "Favor solicitar o procedimento para o usuário apropriado.");
			return;
		}
		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "E";
		
		try {
			
			// Unlike partial payment, the order does not have to be closed (OF) to be written off
			// as a loss. Only items and the P/F financial states are checked.
			if (tab.getRowCount() > 0) {
				
				if (!txtStatusFin.getVlrString().equals("P")) {
					
					if (!txtStatusFin.getVlrString().equals("F")) {
						
						if (mostraTelaPassCaixa()) {
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
									+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
								ps = con.prepareStatement(sSQL);
								ps.setString(1, statusFin);
								ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
								ps.setInt(3, Aplicativo.iCodEmp);
								ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
								ps.setInt(5, txtCodOS.getVlrInteger());
								ps.execute();
								if (!con.getAutoCommit())
									con.commit();
							} catch (SQLException err) {
								Funcoes.mensagemErro(this, "Erro ao efetuar o procedimento da OS!\n"
										+ humanizaErroBanco(err), true, con, err);
								err.printStackTrace();
							}
						} else {

							Funcoes.mensagemErro(this, "Usuário não autorizado para essa operação!\n" + "Procedimento cancelado!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada!");
					
						ps = null;
						sSQL = null;
						
						return;
					}
					
				} else {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\n"
										+ "Procedimento cancelado!");			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	// Marca a OS como Arquivo.
	public void arquivoOS() {
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para lançar em Arquivo a OS!\n"
							+ "Favor solicitar o procedimento para o usuário apropriado.");
			return;
		}

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "D";
		
		try {

			// Archiving does not check for items. It is refused only for paid (P), invoiced (F) or
			// already archived (D) orders.
			if (!txtStatusFin.getVlrString().equals("P")) {
				
				if (!txtStatusFin.getVlrString().equals("F")) {
					
					if (!txtStatusFin.getVlrString().equals("D")) {
						
						if (mostraTelaPassCaixa()) {
							
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
								ps = con.prepareStatement(sSQL);
								ps.setString(1, statusFin);
								ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
								ps.setInt(3, Aplicativo.iCodEmp);
								ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
								ps.setInt(5, txtCodOS.getVlrInteger());
								ps.execute();
								if (!con.getAutoCommit())
									con.commit();
							} catch (SQLException err) {
								Funcoes.mensagemErro(this, "Erro ao efetuar o procedimento da OS!\n"
												+ humanizaErroBanco(err), true, con, err);
								err.printStackTrace();
							}
							
						} else {
							Funcoes.mensagemErro(this, "Usuário não autorizado para essa operação!\n"
											+ "Procedimento cancelado!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi arquivada!");
						
						ps = null;
						sSQL = null;
						
						return;
					}
					
				} else {
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga!");
				
				ps = null;
				sSQL = null;
				
				return;
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
			
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	// Reabre a OS e atualiza o campo DTREABERTA.
	public void reabrirOS() {

		PreparedStatement ps = null;
		String sSQL = null;
		
		try {

			// Reopening uses its own permission flag, not the pay permission. The check sits
			// inside the try, so any error it raises is reported like a database error.
			if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermiteReabrirOS)) {
				Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer a reabertura da OS!\n"
								+ "Favor solicitar a reabertura da OS para o usuário apropriado.");
				return;
			}
			
			if (tab.getRowCount() > 0) {
				
				// Only a closed order (OF) whose financial state is neither P nor F can be
				// reopened.
				if (txtStatusFin.getVlrString().equals("P")) {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
					
					return;
					
				} else {
					
					if (txtStatusFin.getVlrString().equals("F")) {
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada anteriormente!");
						
						return;
						
					} else {
						
						if (txtStatusOS.getVlrString().equals("OF")) {
							
							// Seta status da OS como Aberta
							FuncoesOrdServicos.setStatus(con, txtCodOS.getVlrInteger(), "OA");
							
							// Seta o status financeiro como vazio.
							FuncoesOrdServicos.setStatusFinanc(con, txtCodOS.getVlrInteger(), "");
							
							sSQL = "UPDATE VDORDSERVICO SET DTREABERTA='now', HRREABERTA='now', IDUSUREABERTA='USER' "
								+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
							ps = con.prepareStatement(sSQL);
							ps.setInt(1, Aplicativo.iCodEmp);
							ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
							ps.setInt(3, txtCodOS.getVlrInteger());
							ps.execute();
							
							if (!con.getAutoCommit())
								con.commit();
							
						} else {
						
							Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
							
							return;
						}
					}
				}
			} else {
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\nOS não será paga!");
				
				return;
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
		}
	}

	// Seta a OS para Não Autorizada.
	public void NaoAutorizadaOS() {
		try {
			// An order already set to NA is reported before the permission check runs. The close
			// permission is what governs this change.
			if ("NA".equals(txtStatusOS.getVlrString())) {
				Funcoes.mensagemInforma(this, "Ordem de Serviço já foi definida como Não Autorizada.");
				return;
			} else {
				
				if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermiteFecharOS)) {
					Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer o fechamento da OS!\n"
									+ "Favor solicitar o fechamento da OS para o usuário apropriado.");
					return;
				}

				FuncoesOrdServicos.setStatus(con, txtCodOS.getVlrInteger(), "NA"); // Status Não Autorizada
			}
		} catch (Exception err) {
			Funcoes.mensagemErro(this,
					"Erro ao atualizar a tabela ORDSEVICO!\n" + humanizaErroBanco(err), true, con, err);
		}
		// Reached after success or after a reported error, but not after the early returns. The
		// form and the status display are then refreshed from the database.
		lcCampos.carregaDados();
		carregaStatusOS();
	}

	// Seta a OS para Cancelada
	public void cancelarOS() {
		// Cancelling checks neither items nor financial state. The single update sets STATUSOS to
		// CA and STATUSFIN to N together.
		if ("CA".equals(txtStatusOS.getVlrString())) {
			Funcoes.mensagemInforma(this, "Ordem de Serviço já foi cancelada.");
			return;
		} else {
			
			if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermiteCancelarOS)) {
				Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer o cancelamento da OS!\n"
								+ "Favor solicitar o cancelamento da OS para o usuário apropriado.");
				return;
			}

			try {

				PreparedStatement ps = null;
				String sSQL = null;
				String statusOS = "CA"; // Cancelada
				String statusFin = "N";

				sSQL = "UPDATE VDORDSERVICO SET STATUSOS=?, STATUSFIN=? "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ";

				ps = con.prepareStatement(sSQL);
				ps.setString(1, statusOS);
				ps.setString(2, statusFin);
				ps.setInt(3, Aplicativo.iCodEmp);
				ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
				ps.setInt(5, txtCodOS.getVlrInteger());
				ps.execute();
				if (!con.getAutoCommit())
					con.commit();
			} catch (SQLException err) {
				Funcoes.mensagemErro(this, "Erro SQL ao atualizar a tabela ORDSERVICO!\n"
								+ humanizaErroBanco(err), true, con, err);
			} catch (Exception err) {
				Funcoes.mensagemErro(this, 
						"Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco(err), true, con, err);
			}
		}
		// Runs after success or a reported error, so the form reflects the database. Skipped when
		// the order was already cancelled or permission was missing.
		lcCampos.carregaDados();
		carregaStatusOS();
	}

	// Define a OS selecionada como Garantia e a vincula a uma OS Original.
	public void garantiaOS() {
		// An order already in guarantee is only reported, not rejected. The dialog still opens so
		// a link to the original order can be added.
		if ("GA".equals(txtStatusOS.getVlrString().trim())) {
			Funcoes.mensagemInforma(this, "Ordem de Serviço já está em Garantia.");
			Funcoes.mensagemInforma(this, "Se não houver uma Ordem de Serviço associada, favor associar.");
		}

		// The dialog is given the customer code from the form.
		DLOSVinc dlVinc = new DLOSVinc(this, txtCodCli.getVlrInteger());
		dlVinc.setConexao(con);
		dlVinc.setVisible(true);
		
		// Read before OK is checked. A value of zero or less is treated like a cancelled dialog.
		int codOsVinc = dlVinc.getCodOSSelecionada();
		
		if (dlVinc.OK) {

			if (codOsVinc > 0) {

				try {

					PreparedStatement ps = null;
					String sSQL = null;
					String statusOS = "GA"; // Garantia
					String statusFin = "G"; // Garantia

					// The status change and the link row are committed together only when
					// auto-commit is off. With auto-commit on, each statement commits on its own
					// and the rollback branches below do nothing.
					sSQL = "UPDATE VDORDSERVICO SET STATUSOS=?, STATUSFIN=? "
							+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ";

					ps = con.prepareStatement(sSQL);
					ps.setString(1, statusOS);
					ps.setString(2, statusFin);
					ps.setInt(3, Aplicativo.iCodEmp);
					ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
					ps.setInt(5, txtCodOS.getVlrInteger());
					ps.executeUpdate();
					
					ps.close();

					// Insere dados na tabela de ligação
					sSQL = "INSERT INTO VDORDSERVICOOS (CODEMP, CODFILIAL, CODOS, CODEMPOS, CODFILIALOS, " 
						+ "CODOSVINC, TIPOVINC) " + "VALUES (?,?,?,?,?,?,?)";

					ps = con.prepareStatement(sSQL);
					ps.setInt(1, Aplicativo.iCodEmp);
					// The link row takes its own filial from VDORDSERVICOOS. The linked order is
					// recorded with the same company and the VDORDSERVICO filial as the current
					// order.
					ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICOOS"));
					ps.setInt(3, txtCodOS.getVlrInteger());
					ps.setInt(4, Aplicativo.iCodEmp);
					ps.setInt(5, ListaCampos.getMasterFilial("VDORDSERVICO"));
					ps.setInt(6, codOsVinc);
					// TIPOVINC G marks the link as a guarantee link.
					ps.setString(7, "G"); // Tipo Garantia
					ps.execute();

					ps.close();

					if (!con.getAutoCommit())
						con.commit();

					Funcoes.mensagemInforma(this, "OS alterada para Garantia e vinculada à OS original nº "
									+ codOsVinc + " com sucesso!");

				} catch (SQLException err) {
					
					// A failure during rollback is ignored so that the original error is still the
					// one shown to the user.
					try {
						if (!con.getAutoCommit())
							con.rollback();
					} catch (Exception e) {
						
					}
					
					Funcoes.mensagemErro(this, "Erro SQL ao atualizar a OS em Garantia!\n"
							+ humanizaErroBanco(err), true, con, err);
					
				} catch (Exception err) {
					try {
						if (!con.getAutoCommit())
							con.rollback();
					} catch (Exception e) {
					
					}

					Funcoes.mensagemErro(this, "Erro ao atualizar a OS em Garantia!\n" 
							+ humanizaErroBanco(err), true, con, err);
				}
				// Refresh after success or after a reported error. Not reached when the dialog is
				// cancelled or no order was chosen.
				lcCampos.carregaDados();
				carregaStatusOS();

			} else { // Se o codOsVinc estiver zerado.

				Funcoes.mensagemInforma(this, "Operação cancelada. Nenhuma OS de origem foi vinculada.");

			}
		} else { // Se a janela foi cancelada

			Funcoes.mensagemInforma(this, "Operação cancelada. Nenhuma OS de origem foi vinculada.");

		}
	}

	/**
	 * Sets the financial state to B ("a faturar") with today's date. Uses the same checks as
	 * partial payment (items, not P, not F, closed OF) but does not show the cashier password
	 * screen.
	 */
	public void afaturarOS() {
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para colocar a OS A Faturar!\n"
							+ "Favor solicitar a mudança da OS para o usuário apropriado.");
			return;
		}

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "B";
		
		try {
			
			if (tab.getRowCount() > 0) {
				
				if (!txtStatusFin.getVlrString().equals("P")) {
					
					if (!txtStatusFin.getVlrString().equals("F")) {
						
						if (txtStatusOS.getVlrString().equals("OF")) {
							
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
								ps = con.prepareStatement(sSQL);
								ps.setString(1, statusFin);
								ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
								ps.setInt(3, Aplicativo.iCodEmp);
								ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
								ps.setInt(5, txtCodOS.getVlrInteger());
								ps.execute();
								
								// Commits only when the connection is in manual-commit mode.
								if (!con.getAutoCommit())
									con.commit();
								
							} catch (SQLException err) {
								
								Funcoes.mensagemErro(this, "Erro ao efetuar mudança da OS para A Faturar!\n"
										+ humanizaErroBanco(err), true, con, err);
								err.printStackTrace();
							}
							
						} else {

							Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada anteriormente!");
						
						ps = null;
						sSQL = null;
						
						return;
					}
				} else {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\nOS não será alterada!");
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
			
		} finally {
			ps = null;
			sSQL = null;
		}
	}
}

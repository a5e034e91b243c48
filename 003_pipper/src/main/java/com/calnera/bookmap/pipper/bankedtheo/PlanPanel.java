/*
 * Swing panel where a user builds a hypothetical entry plan, loads a banked Theo figure through a
 * BankSource, and reads an HTML summary of break-even, stop and target outcomes in points and
 * estimated dollars. Each plan button goes through runPlanAction, which refuses changes once the
 * mode / instrument / day key or the direction no longer matches the form. On success it swaps in
 * the new immutable EntryPlan and calls refreshOutcomes. Bank loads are asynchronous: each request
 * takes a fresh requestVersion, and markStale, newer loads and dispose raise it so late callbacks
 * are dropped. planContext is fixed by the first added entry and cleared only by Start new plan.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import com.calnera.bookmap.pipper.hud.HtmlAwareLabel;
import com.calnera.bookmap.pipper.hud.NumberSpans;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

/**
 * Worked example of the summary: manual bank off, and a complete loaded Theo with banked 12
 * matching the selected mode, instrument and day. A long plan with 2 remaining at 100 then shows a
 * break-even of 100 − 12/2 = 94. An over-allocated target ladder throws inside refreshOutcomes,
 * and its message replaces the whole outcome text.
 */
public final class PlanPanel extends JPanel {
    /**
     * loadBankedTheo is expected to call done with the result. installFieldFilter is applied to
     * every text field and to both spinner editors. displayInstrument only changes how codes are
     * drawn; the selection keeps the raw code. estimateBank runs on every refresh with the
     * original contracts of all lots, closed ones included. colorFor receives the State cell text
     * and defaults to gray.
     */
    public interface BankSource { void loadBankedTheo(String mode,String instrument,LocalDate day,Consumer<BankedTheo> done); void installFieldFilter(JTextComponent field); default String displayInstrument(String contract) { return contract; } BankEstimate estimateBank(String instrument,int contracts); default Color colorFor(String account){ return Color.GRAY; } }
    /**
     * pointValue drives the dollar lines only when it is positive and finite, and planFees only
     * when it is finite; note is always appended to the summary.
     */
    public static final class BankEstimate { public final double pointValue; public final double planFees; public final String note; public BankEstimate(double pointValue,double planFees,String note){ this.pointValue=pointValue; this.planFees=planFees; this.note=note; } }
    /**
     * shownPlan is the plan reference the table last drew, so rows are rebuilt only after plan is
     * replaced. planContext stays null until the first entry, then holds planKey(). requestVersion
     * identifies the newest bank request. bankKey is only compared for change. optionsLoaded makes
     * loadOptions seed mode and day once. Both spinners reject values below 1, so contract counts
     * are always positive.
     */
    private final BankSource bankSource; private final JComboBox<String> modeBox=new PlaceholderComboBox<>(new String[]{"live","sim","replay"}); private final JComboBox<String> instrumentBox=new PlaceholderComboBox<>(); private final JTextField dayField=new JTextField(10); private final JTextField bankPointsField=new JTextField("0",8); private final JTextField entryPriceField=new JTextField(8),demoTimeField=new JTextField(16),exitPriceField=new JTextField(8),stopPriceField=new JTextField(8),targetPriceField=new JTextField(8); private final JSpinner targetContractsSpinner=new JSpinner(new SpinnerNumberModel(1,1,Integer.MAX_VALUE,1)); private final List<TargetLadder.PriceTarget> plannedTargets=new ArrayList<>(); private final SettingsPanel.WrappedLabel planNote=new SettingsPanel.WrappedLabel("No planned target ladder.",SettingsPanel.WrappedLabel.Style.TEXT); private final JSpinner contractsSpinner=new JSpinner(new SpinnerNumberModel(1,1,Integer.MAX_VALUE,1)); private final JCheckBox manualBankCheck=new JCheckBox("Manual/demo bank (hypothetical)"); private final JComboBox<String> directionBox=new PlaceholderComboBox<>(new String[]{"Long","Short"}); private final SettingsPanel.WrappedLabel statusNote=new SettingsPanel.WrappedLabel("Select mode, instrument and ET exit day.",SettingsPanel.WrappedLabel.Style.TEXT); private final JLabel outcomeLabel=new HtmlAwareLabel(); private final DefaultTableModel entriesModel=new DefaultTableModel(new String[]{"Sequence","Time (optional)","Entry price","Contracts","Remaining","State"},0){@Override public boolean isCellEditable(int r,int c){return false;}}; private final JTable entriesTable=new JTable(entriesModel); private EntryPlan shownPlan; private EntryPlan plan=new EntryPlan(true); private BankedTheo bankedTheo; private long requestVersion; private boolean disposed; private String planContext; private Object bankKey; private boolean optionsLoaded;
    /**
     * Mode and instrument changes mark the bank stale and reload. The day field reloads only when
     * its action fires or Refresh is pressed. Add creates a fresh EntryPlan in the chosen
     * direction whenever the plan is empty, so an empty plan follows the direction box. Exit
     * reuses the entry contracts spinner. The direction box only warns. Calculate runs an empty
     * action to recheck context and redraw. Tint example: a black background with a base red of
     * 255 gives 255/8 = 31. Other columns blend bg with itself and stay bg, and selected rows keep
     * the default colors.
     */
    public PlanPanel(BankSource source,Font font,Color bg,Color fg){ super(new BorderLayout(4,4)); this.bankSource=Objects.requireNonNull(source); setBackground(bg); outcomeLabel.setForeground(fg); statusNote.setForeground(fg); planNote.setForeground(fg); ThemeColors theme=new ThemeColors(bg,fg,fg,fg,fg,fg,bg); SettingsPanel form=SettingsPanel.create(theme,null,font); addFormRow(form,"Mode",modeBox); addFormRow(form,"Instrument",instrumentBox); addFormRow(form,"Day (ET)",dayField); form.add(SettingsPanel.createCheckBoxRowWithControls(manualBankCheck)); form.addRow("Manual bank points",bankPointsField); addFormRow(form,"Plan direction",directionBox); addFormRow(form,"Entry price",entryPriceField); addFormRow(form,"Contracts",contractsSpinner); addFormRow(form,"Optional demo time (ET HH:mm:ss)",demoTimeField); JButton add=new JButton("Add planned entry"),exit=new JButton("Record hypothetical exit"),reset=new JButton("Start new plan"); form.addGroup(add,reset); addFormRow(form,"Hypothetical exit price",exitPriceField); form.addGroup(exit); form.addMutedText("FIFO: oldest entry first"); addFormRow(form,"Planned stop price",stopPriceField); addFormRow(form,"Planned target price",targetPriceField); addFormRow(form,"Target contracts",targetContractsSpinner); JButton addTarget=new JButton("Add planned target"),clearTargets=new JButton("Clear planned targets"); form.addGroup(addTarget,clearTargets); addTarget.addActionListener(e->runPlanAction(()->{if(plannedTargets.size()>=32) throw new IllegalArgumentException("Use at most 32 planned targets."); plannedTargets.add(new TargetLadder.PriceTarget(parsePrice(targetPriceField),(Integer)targetContractsSpinner.getValue()));})); clearTargets.addActionListener(e->runPlanAction(plannedTargets::clear)); JButton calculate=new JButton("Calculate planned outcomes"),refresh=new JButton("Refresh banked Theo"); form.addGroup(calculate,refresh); JPanel center=new JPanel(new BorderLayout(4,4)); center.add(form,BorderLayout.NORTH); JTable table=entriesTable; table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); table.setDefaultRenderer(Object.class,new DefaultTableCellRenderer(){@Override public Component getTableCellRendererComponent(JTable t,Object v,boolean s,boolean f,int r,int c){ Component co=super.getTableCellRendererComponent(t,v,s,f,r,c); if(!s){co.setForeground(fg); /* the State column is tinted by its value, blended 1:7 into the background */ Color base=c==5?source.colorFor(String.valueOf(v)):bg; co.setBackground(new Color((bg.getRed()*7+base.getRed())/8,(bg.getGreen()*7+base.getGreen())/8,(bg.getBlue()*7+base.getBlue())/8));} return co;}}); table.setBackground(bg); table.setForeground(fg); table.setFont(font); table.setRowHeight(table.getFontMetrics(font).getHeight()+6); table.getTableHeader().setBackground(bg); table.getTableHeader().setForeground(fg); table.getTableHeader().setFont(font); JScrollPane planScroll=new JScrollPane(table); planScroll.getViewport().setBackground(bg); center.setBackground(bg); center.add(planScroll,BorderLayout.CENTER); SettingsPanel south=SettingsPanel.create(theme,null,font); south.add(statusNote); center.add(planNote,BorderLayout.SOUTH); south.add(outcomeLabel); south.addMutedText("Hypothetical entries and planned prices never change actual trades or place orders."); add(center,BorderLayout.CENTER); add(south,BorderLayout.NORTH); directionBox.addActionListener(e->{if(!plan.getEntries().isEmpty()&&plan.isLong()!=(directionBox.getSelectedIndex()==0)) statusNote.setText("Start new plan to change direction; existing entries are retained."); refreshOutcomes();}); bankPointsField.setEnabled(false); manualBankCheck.addActionListener(e->{bankPointsField.setEnabled(manualBankCheck.isSelected()); refreshOutcomes();}); modeBox.addActionListener(e->{markStale(); loadBankedTheo();}); instrumentBox.addActionListener(e->{markStale(); loadBankedTheo();}); dayField.addActionListener(e->loadBankedTheo()); refresh.addActionListener(e->loadBankedTheo()); add.addActionListener(e->runPlanAction(()->{if(planContext!=null&&!planContext.equals(planKey())) throw new IllegalArgumentException("This plan belongs to "+planContext+"; choose Start new plan to change context."); boolean direction=directionBox.getSelectedIndex()==0; if(!plan.getEntries().isEmpty()&&direction!=plan.isLong()) throw new IllegalArgumentException("Start a new plan before changing direction."); if(plan.getEntries().isEmpty()) plan=new EntryPlan(direction); plan=plan.addEntry(parsePrice(entryPriceField),(Integer)contractsSpinner.getValue(),parseDemoTime()); planContext=planKey();})); exit.addActionListener(e->runPlanAction(()->plan=plan.exitContracts(parsePrice(exitPriceField),(Integer)contractsSpinner.getValue()))); reset.addActionListener(e->{plan=new EntryPlan(directionBox.getSelectedIndex()==0); planContext=null; plannedTargets.clear(); refreshOutcomes();}); calculate.addActionListener(e->runPlanAction(()->{})); JTextField[] fields={dayField,bankPointsField,entryPriceField,demoTimeField,exitPriceField,stopPriceField,targetPriceField}; for(JTextField f:fields) source.installFieldFilter(f); for(JSpinner spinner:new JSpinner[]{contractsSpinner,targetContractsSpinner}) if(spinner.getEditor() instanceof JSpinner.DefaultEditor d) source.installFieldFilter(d.getTextField()); modeBox.setRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?> l,Object v,int i,boolean s,boolean f){return super.getListCellRendererComponent(l,"live".equals(v)?"Live":"sim".equals(v)?"Sim":"Replay",i,s,f);}}); instrumentBox.setRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?> l,Object v,int i,boolean s,boolean f){return super.getListCellRendererComponent(l,v==null?"":source.displayInstrument((String)v),i,s,f);}}); FontSafe.applyTo(this); refreshOutcomes(); }
    private static void addFormRow(SettingsPanel panel,String label,JComponent field){panel.addRow(label,field);}
    /**
     * Merges instruments by a linear equality scan, skipping any already present; items are never
     * removed. Only the first call sets the mode and day text, empty for a null day, and starts a
     * bank load. Later calls just add instruments.
     */
    public void loadOptions(List<String> instruments,String mode,LocalDate day) { if(disposed)return; for(String instrument:instruments){boolean found=false; for(int i=0;i<instrumentBox.getItemCount();i++)if(instrument.equals(instrumentBox.getItemAt(i)))found=true; if(!found)instrumentBox.addItem(instrument);} if(!optionsLoaded){optionsLoaded=true;modeBox.setSelectedItem(mode);dayField.setText(day==null?"":day.toString());loadBankedTheo();}}
    /**
     * refresh always forces a reload. setContext acts only when key differs by Objects.equals;
     * with variant false it marks the bank stale without reloading. markStale raises
     * requestVersion, so any in-flight loadBankedTheo callback fails its version check, then
     * clears the bank and redraws.
     */
    public void refresh(){markStale();loadBankedTheo();} public void setContext(Object key,boolean variant){if(!Objects.equals(bankKey,key)){bankKey=key;markStale();if(variant)loadBankedTheo();}} private void markStale(){requestVersion++;bankedTheo=null;statusNote.setText("Banked Theo needs refresh.");refreshOutcomes();}
    // A callback is applied only if no newer request or dispose happened since it was issued.
    private void loadBankedTheo() { if(disposed)return; long version=++requestVersion; bankedTheo=null; try{ if(planContext!=null&&!planContext.equals(planKey())) throw new IllegalArgumentException("Plan context changed; inputs retained. Start a new plan before using a different bank."); if(dayField.getText().trim().isEmpty()) throw new IllegalArgumentException("Choose a day (ET); a Replay day requires a known clock or deliberate manual choice."); LocalDate day=LocalDate.parse(dayField.getText().trim()); String instrument=(String)instrumentBox.getSelectedItem(); if(instrument==null)throw new IllegalArgumentException("Select an instrument."); statusNote.setText("Loading banked Theo..."); bankSource.loadBankedTheo((String)modeBox.getSelectedItem(),instrument,day,theo->{ if(!disposed&&version==requestVersion){ bankedTheo=theo; statusNote.setText(theo.account); refreshOutcomes();}}); }catch(RuntimeException e){statusNote.setText(e.getMessage());refreshOutcomes();} }
    /**
     * Once the plan has entries, any drift in mode, instrument, trimmed day text or direction
     * throws before the action runs. plan is reassigned only after the action returns, so a bad
     * price (NumberFormatException), time or EntryPlan check leaves the old plan in place. The
     * message goes to the status note.
     */
    private void runPlanAction(Runnable action){try{if(!plan.getEntries().isEmpty()&&(!Objects.equals(planContext,planKey())||(plan.isLong()!=(directionBox.getSelectedIndex()==0))))throw new IllegalArgumentException("Start new plan to change direction, mode, instrument or day; existing entries are retained."); action.run();refreshOutcomes();}catch(RuntimeException e){refreshOutcomes();statusNote.setText(e.getMessage());}}
    /**
     * The table is rebuilt only when the plan reference changes. The bank is NaN, shown as
     * "Unavailable", when the context or direction no longer match. Without a manual bank it is
     * also NaN when the loaded Theo is for another mode, instrument or day, or is incomplete. The
     * day text is compared with exitDate.toString() (ISO yyyy-MM-dd), so a day typed in another
     * form counts as not current. Dollar lines use actualPoints 0 unless the bank is manual, so
     * loaded Theo never enters dollar figures. Parse errors and addExact overflow replace the
     * whole outcome with the exception message.
     */
    private void refreshOutcomes(){if(shownPlan!=plan){entriesModel.setRowCount(0);for(EntryPlan.PlanEntry e:plan.getEntries())entriesModel.addRow(new Object[]{e.sequence,e.entryTime==null?"Not supplied":Instant.ofEpochMilli(e.entryTime).atZone(ZoneId.of("America/New_York")).toLocalTime(),e.entryPrice,e.contracts,e.remaining,e.getState()});shownPlan=plan;}try{boolean valid=(planContext==null||planContext.equals(planKey()))&&(plan.getEntries().isEmpty()||plan.isLong()==(directionBox.getSelectedIndex()==0)); boolean bankCurrent=bankedTheo!=null&&bankedTheo.mode.equals(modeBox.getSelectedItem())&&bankedTheo.instrument.equals(instrumentBox.getSelectedItem())&&bankedTheo.exitDate.toString().equals(dayField.getText().trim()); double bank=valid?(manualBankCheck.isSelected()?parsePrice(bankPointsField):(bankCurrent&&bankedTheo.complete?bankedTheo.banked:Double.NaN)):Double.NaN; String label=manualBankCheck.isSelected()?"Hypothetical manual bank":"Banked Theo (before fees)"; if(!manualBankCheck.isSelected()&&bankCurrent&&bankedTheo.asOfUnixMillis>0)label+=" as of "+bankedTheo.getAsOfText(); String subtotal=bankCurrent&&!bankedTheo.complete?(Double.isFinite(bankedTheo.subtotal)?"<br>KNOWN DATED SUBTOTAL: "+formatNumber(bankedTheo.subtotal)+" points; incomplete and not used as the plan bank.":"<br>No known dated subtotal is available."):""; String html="<html>"+label+": "+formatNumber(bank)+" points across contracts."+subtotal+"<br>Plan remaining: "+plan.getRemaining()+"; break-even before fees: "+formatNumber(plan.outcomeAt(bank)); if(!stopPriceField.getText().trim().isEmpty())html+="<br>Planned stop outcome: "+formatNumber(plan.totalPoints(parsePrice(stopPriceField),bank))+" points"; if(plannedTargets.isEmpty()&&!targetPriceField.getText().trim().isEmpty())html+="<br>Single target for all remaining contracts: "+formatNumber(plan.totalPoints(parsePrice(targetPriceField),bank))+" points"; if(!plannedTargets.isEmpty())html+="<br>Planned target ladder outcome: "+formatNumber(TargetLadder.ladderOutcome(plan,plannedTargets,bank))+" points (requires all remaining contracts allocated)"; StringBuilder targetSummary=new StringBuilder("Planned only: "); for(TargetLadder.PriceTarget target:plannedTargets)targetSummary.append(target.contracts).append(" at ").append(target.price).append("; "); planNote.setText(targetSummary.toString()); int totalContracts=0; for(EntryPlan.PlanEntry entry:plan.getEntries()) totalContracts=Math.addExact(totalContracts,entry.contracts); BankEstimate estimate=bankSource.estimateBank((String)instrumentBox.getSelectedItem(),totalContracts); html+="<br>"+estimate.note; if(estimate.pointValue>0&&Double.isFinite(estimate.pointValue)){double actualPoints=manualBankCheck.isSelected()?bank:0; if(manualBankCheck.isSelected())html+="<br>Hypothetical bank before fees: $"+formatNumber(bank*estimate.pointValue)+" estimated at this plan's dollar basis."; else html+="<br>Actual bank and combined dollar outcomes unavailable: historical dollar basis is not proven."; String actualLabel=manualBankCheck.isSelected()?"Hypothetical combined":"This plan only, actual bank excluded"; if(!stopPriceField.getText().trim().isEmpty())html+="<br>"+actualLabel+" stop before fees: $"+formatNumber(plan.totalPoints(parsePrice(stopPriceField),actualPoints)*estimate.pointValue); if(plannedTargets.isEmpty()&&!targetPriceField.getText().trim().isEmpty())html+="<br>"+actualLabel+" single target before fees: $"+formatNumber(plan.totalPoints(parsePrice(targetPriceField),actualPoints)*estimate.pointValue); if(!plannedTargets.isEmpty())html+="<br>"+actualLabel+" target ladder before fees: $"+formatNumber(TargetLadder.ladderOutcome(plan,plannedTargets,actualPoints)*estimate.pointValue); if(Double.isFinite(estimate.planFees))html+="<br>Estimated fees for this plan only: $"+formatNumber(estimate.planFees)+"; banked-trade fees excluded. Combined actual after-fee outcome unavailable."; else html+="<br>Plan fee estimate unavailable; after-fee plan outcomes unavailable."; if(Double.isFinite(estimate.planFees)){if(!stopPriceField.getText().trim().isEmpty())html+="<br>"+actualLabel+" stop after estimated plan-only fees: $"+formatNumber(plan.totalPoints(parsePrice(stopPriceField),actualPoints)*estimate.pointValue-estimate.planFees);if(!plannedTargets.isEmpty())html+="<br>"+actualLabel+" target ladder after estimated plan-only fees: $"+formatNumber(TargetLadder.ladderOutcome(plan,plannedTargets,actualPoints)*estimate.pointValue-estimate.planFees);else if(!targetPriceField.getText().trim().isEmpty())html+="<br>"+actualLabel+" single target after estimated plan-only fees: $"+formatNumber(plan.totalPoints(parsePrice(targetPriceField),actualPoints)*estimate.pointValue-estimate.planFees);} } else {html+="<br>Dollar outcomes unavailable; point value is unknown.";} html+="<br>Points are not broker cash; fee estimates exclude slippage.</html>"; outcomeLabel.setText(NumberSpans.wrapNumbers(html));}catch(RuntimeException e){outcomeLabel.setText(e.getMessage());}}
    /**
     * planKey joins the raw mode, instrument and trimmed day text with " / "; a null selection
     * appears as the text null. parseDemoTime combines the day field's date with the time text in
     * America/New_York and returns epoch milliseconds, or null when the time is blank. An
     * unparsable day or time throws DateTimeParseException. parsePrice rejects NaN and Infinity,
     * which Double.parseDouble accepts, and blank text throws NumberFormatException. formatNumber
     * shows any non-finite value as Unavailable.
     */
    private String planKey(){return modeBox.getSelectedItem()+" / "+instrumentBox.getSelectedItem()+" / "+dayField.getText().trim();} private Long parseDemoTime(){return demoTimeField.getText().trim().isEmpty()?null:LocalDate.parse(dayField.getText().trim()).atTime(LocalTime.parse(demoTimeField.getText().trim())).atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli();} private static String formatNumber(double value){return Double.isFinite(value)?Double.toString(value):"Unavailable";} private static double parsePrice(JTextField field){double value=Double.parseDouble(field.getText().trim());if(!Double.isFinite(value))throw new IllegalArgumentException("Enter a finite number.");return value;}
    /**
     * getBankedEpoch returns 0 when no bank is loaded. dispose raises requestVersion and sets
     * disposed, so pending callbacks are ignored and later loadOptions and bank loads return at
     * once.
     */
    public long getBankedEpoch(){return bankedTheo==null?0:bankedTheo.asOfUnixMillis;} public String getInstrument(){return (String)instrumentBox.getSelectedItem();} public String getMode(){return (String)modeBox.getSelectedItem();} public void dispose(){disposed=true;requestVersion++;bankedTheo=null;}
}

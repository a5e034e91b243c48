// Stand-in for the host program: not the real host, only what lets the add-ons run here.
package velox.standin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import foresight.ForeSightRecords;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.actions.Layer1ExternalAction;
import velox.api.layer1.actions.annotations.Layer1ActionMetadata;
import velox.api.layer1.actions.annotations.Layer1ActionMetadataList;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseEvent;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseListener;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.gui.StrategyPanel;

/**
 * Stand-in for the host program (the trading-chart desktop host is not rebuilt here). It loads
 * one add-on class, gives it one instrument and one chart, and shows one window: the chart
 * canvas, the add-on's settings panels, a button per action it declares, and a price feed and
 * order ticket whose prints, orders, fills, position and balance reach the add-on as the host's
 * events. It does the host's part and no more.
 *
 * <p>Usage: {@code StandInHost <add-on class> [alias] [pip size] [size multiplier] [--prints file]
 * [--foresight file]}; the prints file holds one print a line, {@code price [size]}, played one every
 * half second; the foresight file is the record of the other add-on's stand-in ({@link ForeSightRecords}).
 */
public class StandInHost implements Layer1ApiProvider {
    /** Visible price span and time span of the chart (scrolled by a drag on an empty spot or the arrow keys). */
    static final long PRICE_SPAN_TICKS = 200;
    static final long TIME_SPAN_NS = 10L * 60 * 1_000_000_000L;

    public final Object addon;
    public final String alias;
    public final InstrumentInfo info;
    public final Chart chart = new Chart();
    public final JFrame frame;
    /** The price feed and order ticket. */
    public final OrderTicket ticket;
    private final List<ScreenSpacePainter> painters = new CopyOnWriteArrayList<>();

    public StandInHost(String addonClass, String alias, double pips, double multiplier) throws Exception {
        this.alias = alias;
        this.info = new InstrumentInfo(alias, pips, multiplier);
        chart.priceBottom = Math.round(5000 / pips) - PRICE_SPAN_TICKS / 2;
        chart.timeLeft = System.currentTimeMillis() * 1_000_000L - TIME_SPAN_NS * 3 / 4;
        chart.setPreferredSize(new Dimension(640, 600));
        Class<?> cls = Class.forName(addonClass);
        addon = cls.getConstructor(Layer1ApiProvider.class).newInstance(this);
        ticket = new OrderTicket(alias, pips, multiplier, () -> ListenableHelper.listenersOf(this));
        for (Object listener : ListenableHelper.listenersOf(this)) {
            if (listener instanceof Layer1ApiAdminAdapter admin) {
                admin.onUserMessage(new UserMessageLayersChainCreatedTargeted(cls));
            }
        }
        for (Object listener : ListenableHelper.listenersOf(this)) {
            if (listener instanceof Layer1ApiInstrumentAdapter instruments) {
                // Only one instrument is ever announced, once, at startup. No instrument is
                // removed later, not even on close, although the real host tells the add-on when
                // it takes an instrument away.
                instruments.onInstrumentAdded(alias, info);
            }
        }
        frame = new JFrame("Stand-in host: " + strategyName(cls) + " on " + alias);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                finish();
            }
        });
        JPanel side = new JPanel();
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        JPanel actions = new JPanel(new GridLayout(0, 1));
        for (JButton b : actionButtons()) actions.add(b);
        side.add(actions);
        side.add(ticketPanel());
        if (addon instanceof Layer1CustomPanelsGetter panels) {
            // The add-on's settings panels are fetched once, while the window is built, and are
            // never asked for again.
            StrategyPanel[] got = panels.getCustomGuiFor(alias, strategyName(cls));
            if (got != null) for (StrategyPanel p : got) side.add(p);
        }
        frame.add(chart, BorderLayout.CENTER);
        JScrollPane sideScroll = new JScrollPane(side);
        // the side column scrolls; the chart keeps its own height
        sideScroll.setPreferredSize(new Dimension(side.getPreferredSize().width + 24, chart.getPreferredSize().height));
        frame.add(sideScroll, BorderLayout.EAST);
        frame.pack();
    }

    private static String strategyName(Class<?> cls) {
        Layer1StrategyName name = cls.getAnnotation(Layer1StrategyName.class);
        return name == null ? cls.getSimpleName() : name.value();
    }

    /** A button per action the add-on declares; a press runs it as a hotkey would. */
    public List<JButton> actionButtons() {
        List<JButton> buttons = new ArrayList<>();
        if (!(addon instanceof Layer1ActionMapper mapper)) return buttons;
        for (Layer1ExternalAction action : mapper.getActionsContainer().actions) {
            Layer1ActionMetadataList list = action.getClass().getAnnotation(Layer1ActionMetadataList.class);
            if (list == null) continue;
            for (Layer1ActionMetadata meta : list.value()) {
                JButton b = new JButton(meta.name());
                b.addActionListener(e -> action.performAction(meta.id(), null));
                buttons.add(b);
            }
        }
        return buttons;
    }

    /** The price feed (a typed price sent as a print) and the order ticket at that price. */
    private JPanel ticketPanel() {
        JPanel panel = new JPanel(new GridLayout(0, 2));
        JTextField price = new JTextField(8);
        JSpinner size = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
        JLabel state = new JLabel(" ");
        Runnable show = () -> state.setText("Last " + ticket.last() + "  Pos " + ticket.position());
        panel.add(new JLabel("Price"));
        panel.add(price);
        panel.add(new JLabel("Size"));
        panel.add(size);
        addButton(panel, "Print", () -> ticket.print(Double.parseDouble(price.getText().trim()), (Integer) size.getValue()), show);
        addButton(panel, "Cancel all", ticket::cancelAll, show);
        addButton(panel, "Buy MKT", () -> ticket.market(true, (Integer) size.getValue()), show);
        addButton(panel, "Sell MKT", () -> ticket.market(false, (Integer) size.getValue()), show);
        for (OrderType type : new OrderType[] {OrderType.STP, OrderType.LMT}) {
            for (boolean buy : new boolean[] {true, false}) {
                addButton(panel, (buy ? "Buy " : "Sell ") + type, () -> ticket.place(buy, type,
                        Double.parseDouble(price.getText().trim()), (Integer) size.getValue()), show);
            }
        }
        JCheckBox sim = new JCheckBox("Sim account");
        sim.addActionListener(e -> ticket.simulated = sim.isSelected());
        panel.add(sim);
        panel.add(state);
        return panel;
    }

    private static void addButton(JPanel panel, String name, Runnable action, Runnable after) {
        JButton b = new JButton(name);
        b.addActionListener(e -> {
            try {
                action.run();
            } catch (NumberFormatException bad) {
                // no price typed
            }
            after.run();
        });
        panel.add(b);
    }

    /** Plays a file of prints ({@code price [size]} a line), one every half second. */
    public void playPrints(String file) throws IOException {
        Iterator<String> lines = Files.readAllLines(Paths.get(file)).iterator();
        Timer timer = new Timer(500, null);
        timer.addActionListener(e -> {
            while (lines.hasNext()) {
                String[] f = lines.next().trim().split("\\s+");
                if (f[0].isEmpty()) continue;
                ticket.print(Double.parseDouble(f[0]), f.length > 1 ? Integer.parseInt(f[1]) : 1);
                return;
            }
            timer.stop();
        });
        timer.start();
    }

    /** Painter registration: the add-on asks the host to add or remove its screen-space painter. */
    @Override
    public void sendUserMessage(Object data) {
        if (data instanceof Layer1ApiUserMessageModifyScreenSpacePainter m) {
            if (m.isAdd) {
                // The canvas factory ignores the canvas type it is asked for and returns this one
                // chart on every call. Every canvas of every painter therefore shares one shape
                // list and one set of mouse listeners. Bookmap's factory makes a separate canvas
                // for each call.
                ScreenSpacePainter p = m.screenSpacePainterFactory.createScreenSpacePainter(m.name, alias, type -> chart);
                painters.add(p);
                chart.feed(p);
            } else {
                // A remove message disposes and drops every painter held here, whatever name or
                // source it carries. The real host removes only the painter registered under that
                // source and name.
                for (ScreenSpacePainter p : painters) p.dispose();
                painters.clear();
            }
        }
    }

    /** Unload: the add-on's finish(), then its painters go. */
    public void finish() {
        if (addon instanceof Layer1ApiFinishable f) f.finish();
        for (ScreenSpacePainter p : painters) p.dispose();
        painters.clear();
    }

    /**
     * The chart: heatmap geometry for the painters, the shapes they add, and the mouse. A drag that
     * no add-on takes, or an arrow key (Shift: a whole window), scrolls it in time and price.
     */
    public final class Chart extends JComponent implements ScreenSpaceCanvas {
        long priceBottom;
        long timeLeft;
        public final List<CanvasShape> shapes = new CopyOnWriteArrayList<>();
        final List<CanvasMouseListener> listeners = new CopyOnWriteArrayList<>();
        private CanvasMouseListener owner;
        /** The pointer's last place, and where a scrolling drag began (pointer, time, price). */
        private Point pointer;
        private long[] dragFrom;

        Chart() {
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { mouse(e); }
                @Override public void mouseReleased(MouseEvent e) { mouse(e); }
                @Override public void mouseDragged(MouseEvent e) { mouse(e); }
                @Override public void mouseMoved(MouseEvent e) { mouse(e); }
                @Override public void mouseEntered(MouseEvent e) { mouse(e); }
                @Override public void mouseExited(MouseEvent e) { mouse(e); }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            setFocusable(true);
            key("LEFT", -TIME_SPAN_NS / 4, 0);
            key("RIGHT", TIME_SPAN_NS / 4, 0);
            key("UP", 0, PRICE_SPAN_TICKS / 4);
            key("DOWN", 0, -PRICE_SPAN_TICKS / 4);
            key("shift LEFT", -TIME_SPAN_NS, 0);
            key("shift RIGHT", TIME_SPAN_NS, 0);
            key("shift UP", 0, PRICE_SPAN_TICKS);
            key("shift DOWN", 0, -PRICE_SPAN_TICKS);
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    for (ScreenSpacePainter p : painters) feed(p);
                }
            });
        }

        private void key(String stroke, long ns, long ticks) {
            getInputMap().put(KeyStroke.getKeyStroke(stroke), stroke);
            getActionMap().put(stroke, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { scrollTo(timeLeft + ns, priceBottom + ticks); }
            });
        }

        /** Shows the window from this time and price on: the painters get the new geometry, and the pointer's price and time follow. */
        public void scrollTo(long newTimeLeft, long newPriceBottom) {
            timeLeft = newTimeLeft;
            priceBottom = newPriceBottom;
            for (ScreenSpacePainter p : painters) feed(p);
            repaint();
            if (pointer != null && dragFrom == null) {
                mouse(new MouseEvent(this, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, pointer.x, pointer.y, 0, false));
            }
        }

        int width() { return Math.max(1, getWidth() > 0 ? getWidth() : getPreferredSize().width); }

        int height() { return Math.max(1, getHeight() > 0 ? getHeight() : getPreferredSize().height); }

        /** Sends the heatmap geometry to a painter. */
        void feed(ScreenSpacePainter p) {
            // The geometry is fixed apart from scrolling and the component's size. The pixel
            // bottom and left are always 0, the active and full widths are equal, the time and
            // price spans never change, and the area right of the timeline is always empty.
            // Bookmap changes these as the user zooms or resizes its panes.
            p.onMoveStart();
            p.onHeatmapPriceBottom(priceBottom);
            p.onHeatmapPriceHeight(PRICE_SPAN_TICKS);
            p.onHeatmapPixelsBottom(0);
            p.onHeatmapPixelsHeight(height());
            p.onHeatmapPixelsLeft(0);
            p.onHeatmapFullPixelsWidth(width());
            p.onHeatmapActivePixelsWidth(width());
            p.onHeatmapTimeLeft(timeLeft);
            p.onHeatmapActiveTimeWidth(TIME_SPAN_NS);
            p.onHeatmapFullTimeWidth(TIME_SPAN_NS);
            p.onRightOfTimelineLeft(width());
            p.onRightOfTimelineWidth(0);
            p.onMoveEnd();
        }

        public long timeAt(int x) { return timeLeft + (long) ((double) x / width() * TIME_SPAN_NS); }

        public double ticksAt(int y) { return priceBottom + (double) (height() - y) / height() * PRICE_SPAN_TICKS; }

        int xOf(CompositeHorizontalCoordinate c) {
            if (c.base == CompositeCoordinateBase.PIXEL_ZERO) return c.x;
            return (int) Math.round((double) (c.timeX - timeLeft) / TIME_SPAN_NS * width()) + c.x;
        }

        int yOf(CompositeVerticalCoordinate c) {
            if (c.base == CompositeCoordinateBase.PIXEL_ZERO) return height() - c.y;
            return (int) Math.round(height() - (c.dataY - priceBottom) / PRICE_SPAN_TICKS * height()) + c.y;
        }

        /** Forwards a Swing mouse event with the time and price under the pointer. */
        public void mouse(MouseEvent e) {
            CanvasMouseEvent ce = new CanvasMouseEvent(e, timeAt(e.getX()), ticksAt(e.getY()));
            pointer = e.getPoint();
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED -> {
                    requestFocusInWindow();
                    owner = null;
                    int best = 0;
                    for (CanvasMouseListener l : listeners) {
                        int score = l.getEventScore(ce);
                        if (score > best) { best = score; owner = l; }
                    }
                    if (owner != null) owner.mousePressed(ce);
                    else dragFrom = new long[] {e.getX(), e.getY(), timeLeft, priceBottom};
                }
                case MouseEvent.MOUSE_DRAGGED -> {
                    if (owner != null) owner.mouseDragged(ce);
                    else if (dragFrom != null) scrollTo(dragFrom[2] - (long) ((e.getX() - dragFrom[0]) / (double) width() * TIME_SPAN_NS),
                            dragFrom[3] + Math.round((e.getY() - dragFrom[1]) / (double) height() * PRICE_SPAN_TICKS));
                }
                case MouseEvent.MOUSE_RELEASED -> { if (owner != null) owner.mouseReleased(ce); owner = null; dragFrom = null; }
                case MouseEvent.MOUSE_ENTERED -> listeners.forEach(l -> l.mouseEntered(ce));
                case MouseEvent.MOUSE_EXITED -> { pointer = null; listeners.forEach(l -> l.mouseExited(ce)); }
                default -> listeners.forEach(l -> { l.getEventScore(ce); l.mouseMoved(ce); });
            }
        }

        @Override
        public void addShape(CanvasShape shape) {
            shapes.add(shape);
            repaint();
        }

        @Override
        public void removeShape(CanvasShape shape) {
            shapes.remove(shape);
            repaint();
        }

        @Override
        public void addMouseListener(CanvasMouseListener listener) {
            listeners.add(listener);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(new Color(24, 26, 32));
            g.fillRect(0, 0, getWidth(), getHeight());
            // In New York time, as the add-ons name the times of their trades; the date of its start.
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
            SimpleDateFormat from = new SimpleDateFormat("MMM d HH:mm", Locale.US);
            hhmm.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            from.setTimeZone(hhmm.getTimeZone());
            g.setColor(Color.GRAY);
            g.drawString(from.format(new Date(timeLeft / 1_000_000L)) + "\u2013" + hhmm.format(new Date((timeLeft + TIME_SPAN_NS) / 1_000_000L))
                    + " ET   " + priceBottom * info.pips + "\u2013" + (priceBottom + PRICE_SPAN_TICKS) * info.pips, 6, 14);
            for (CanvasShape s : shapes) {
                // Only CanvasIcon shapes are drawn. A shape of any other kind is kept in the list
                // but never painted, while Bookmap draws its other shape kinds as well.
                if (s instanceof CanvasIcon icon) {
                    int x1 = xOf(icon.x1), x2 = xOf(icon.x2), y1 = yOf(icon.y1), y2 = yOf(icon.y2);
                    g.drawImage(icon.image.image, Math.min(x1, x2), Math.min(y1, y2),
                            Math.max(1, Math.abs(x2 - x1)), Math.max(1, Math.abs(y2 - y1)), null);
                }
            }
        }
    }

    /** Takes an option and its value out of the arguments: the value, or null when it is not given. */
    private static String option(List<String> rest, String name) {
        int at = rest.indexOf(name);
        String value = at >= 0 && at + 1 < rest.size() ? rest.remove(at + 1) : null;
        if (at >= 0) rest.remove(at);
        return value;
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(List.of(args));
        String prints = option(rest, "--prints");
        String foresight = option(rest, "--foresight");
        if (foresight != null) ForeSightRecords.readFrom(Paths.get(foresight));
        args = rest.toArray(new String[0]);
        if (args.length < 1) {
            System.err.println("usage: StandInHost <add-on class> [alias] [pip size] [size multiplier] [--prints file]"
                    + " [--foresight file]");
            System.exit(2);
        }
        String[] given = args;
        String alias = args.length > 1 ? args[1] : "ESZ6.CME";
        double pips = args.length > 2 ? Double.parseDouble(args[2]) : 0.25;
        double multiplier = args.length > 3 ? Double.parseDouble(args[3]) : 50;
        SwingUtilities.invokeAndWait(() -> {
            try {
                StandInHost host = new StandInHost(given[0], alias, pips, multiplier);
                host.frame.setVisible(true);
                if (prints != null) host.playPrints(prints);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

/*
 * Builds and drives a modeless Swing dialog that lists saved example pictures grouped under
 * category headings, filters them, edits the selected one and shows the recycle bin's trashed
 * examples. Each filter change, save, category edit or bin action ends in reloadList, which
 * re-reads the store and categories from the host, refills the filter combos under the updating
 * flag, then rebuilds the row model and tries to restore the previous selection. A selection
 * change rebuilds the editor from the selected record, and Save hands an edited copy to the host
 * with a callback that re-checks that the same editor and example are still current. Almost every
 * user action runs through runSafely, so a failure becomes a status-line message.
 */
package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.screenshot.ImageFileChecker;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.RecycleBinButtons;
import com.calnera.bookmap.pipper.screenshot.ScreenshotController;
import com.calnera.bookmap.pipper.screenshot.WrappedLabel;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WindowLocator;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The modeless Examples dialog: a grouped list of the saved example pictures, filter controls for category, setup,
 * instrument, date, tag and a text search, an editor for the selected example, and a Recently deleted view.
 * This class only builds the dialog and handles user input; storage work is left to the owning
 * {@link ExampleManager} and its collaborators.
 */
final class ExamplesDialog {

  /** The dialog itself. */
  final JDialog dialog;

  // The options of the Show box.
  static final String ALL_LABEL = "All";
  /**
   * The Show box switches between the filtered library and Recently deleted; NEEDS_ORGANIZING only
   * sets a flag in the filter, and RECENTLY_DELETED replaces the list source entirely.
   */
  static final String NEEDS_ORGANIZING_LABEL = "Needs organizing";
  static final String RECENTLY_DELETED_LABEL = "Recently deleted";

  /** The first entry of each filter combo; means "not constrained". */
  static final String ANY_LABEL = "Any";

  /**
   * Source of the store, the categories, the image checker and the wider host services such as
   * opening files and the recycle bin.
   */
  private final ExampleManager host;
  /**
   * Holds heading rows, live rows and trash rows in display order; reloadList clears and refills
   * it on every reload.
   */
  private final DefaultListModel<ExampleRow> listModel = new DefaultListModel<ExampleRow>();
  private final JList<ExampleRow> exampleList = new HoverTips.HoverList<ExampleRow>(listModel) {
    @Override
    public boolean getScrollableTracksViewportWidth() {
      // Keeps the list exactly as wide as the viewport, so the renderer's wrapped rows decide the
      // height and the list never widens; this pairs with the horizontal scroll bar being turned
      // off.
      return true;
    }
  };

  /**
   * Holds the current editor in CENTER and the buttons plus status line in SOUTH.
   */
  private final JPanel editorPanel = new JPanel(new BorderLayout(6, 6));
  private final JLabel statusLabel = new JLabel(" ");
  /**
   * Replaced by a new instance in every showEditor call; saveChanges compares against it by
   * identity to tell whether the selection moved on during a save.
   */
  private ExampleEditorPanel editor;
  /**
   * The live record behind the selected row, or null for a heading, a trash row or no selection;
   * reloadList reads its id to restore the selection.
   */
  private ExampleStore.ExampleRecord selectedExample;

  private final JComboBox<String> showBox = new PlaceholderComboBox<String>(
    new String[] {ALL_LABEL, NEEDS_ORGANIZING_LABEL, RECENTLY_DELETED_LABEL});
  private final JComboBox<CategoryOption> categoryBox = new PlaceholderComboBox<CategoryOption>();
  private final JComboBox<CategoryOption> setupBox = new PlaceholderComboBox<CategoryOption>();
  private final JComboBox<CategoryOption> instrumentBox = new PlaceholderComboBox<CategoryOption>();
  private final JComboBox<CategoryOption> tagBox = new PlaceholderComboBox<CategoryOption>();
  /**
   * Holds the TimeRange values directly with no added Any entry, so currentFilter casts its
   * selected item straight to TimeRange.
   */
  private final JComboBox<ExampleFilter.TimeRange> dateBox =
    new PlaceholderComboBox<ExampleFilter.TimeRange>(ExampleFilter.TimeRange.values());
  private final JTextField searchField = new JTextField(14);

  /**
   * The recycle-bin buttons; they read the selection through the BinView built in the constructor
   * and call back into reloadList.
   */
  private final RecycleBinButtons actions;
  /** True while the filter combos are repopulated, so that no reload is triggered. */
  private boolean updating;
  // Controls that act on the selected row.
  private JButton saveButton;
  private JButton openImageButton;

  ExamplesDialog(Component parent, final ExampleManager host) {
    // The dialog is owned by the parent's top-level window but stays modeless, so the main window
    // remains usable while it is open.
    this.dialog = new JDialog(WindowLocator.findTopLevel(parent), "Examples", Dialog.ModalityType.MODELESS);
    this.host = host;
    dialog.setName("pipper.examples.window");
    // Disposing on close makes isDisplayable false, which the asynchronous callbacks in checkTrash
    // and saveChanges check before touching the dialog.
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // Several rows may be selected for the bin actions; getSelectedValue still returns only the
    // first selected row, which drives the editor and Open image.
    exampleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    exampleList.getAccessibleContext().setAccessibleName("Examples");
    // Wrapped rows: a long description is made to wrap rather than stretch the list past the panel width.
    final WrappedLabel rowLabel = new WrappedLabel("pipper.examples.row");
    // One panel and label are reused for every cell, so the renderer must set every property on
    // each call or a previous row's state would leak into the next.
    final JPanel rowPanel = new JPanel(new BorderLayout());
    rowPanel.setOpaque(true);
    rowPanel.add(rowLabel, BorderLayout.CENTER);
    exampleList.setCellRenderer(new javax.swing.ListCellRenderer<ExampleRow>() {
      @Override
      public Component getListCellRendererComponent(javax.swing.JList<? extends ExampleRow> list, ExampleRow value,
                                                    int index, boolean isSelected, boolean cellHasFocus) {
        // Copy the list colour into a plain Color for the opaque row panel.
        final Color listColor = isSelected ? list.getSelectionBackground() : list.getBackground();
        // A null list colour falls back to white.
        final Color fill = new Color((listColor == null ? Color.WHITE : listColor).getRGB(), true);
        // The text colour is derived from the list foreground and the fill, so it changes with
        // selection.
        final Color textColor = ScreenshotController.blendColors(
          isSelected ? list.getSelectionForeground() : list.getForeground(), fill);
        rowPanel.setBackground(fill);
        // The empty border is one pixel on each side, the same thickness as the focus line border,
        // so focusing a row does not change its size.
        rowPanel.setBorder(cellHasFocus ? BorderFactory.createLineBorder(textColor)
                                        : BorderFactory.createEmptyBorder(1, 1, 1, 1));
        rowLabel.setForeground(textColor);
        rowLabel.setFont(value != null && value.isHeader() ? list.getFont().deriveFont(Font.BOLD)
                                                           : list.getFont());
        rowLabel.setText(value == null ? "" : value.toString().trim());
        // The available width is the viewport's, because the horizontal scroll bar is off.
        final Container parent = list.getParent();
        final int viewportWidth = parent instanceof javax.swing.JViewport
          ? ((javax.swing.JViewport) parent).getExtentSize().width : list.getWidth();
        // Example rows get a 20-pixel left inset under their heading; headings keep 4.
        rowLabel.setBorder(BorderFactory.createEmptyBorder(1, value != null && !value.isHeader() ? 20 : 4, 1, 4));
        // Subtracts the panel's two 1-pixel border sides and the row label's 24 pixels of insets;
        // for a 500-pixel viewport the text wraps at 474, and before layout (width 0) the 560
        // fallback gives 534, never below 40.
        rowLabel.setMaxWidth(Math.max(40, (viewportWidth > 0 ? viewportWidth : 560) - 2 - 24));
        return rowPanel;
      }
    });
    exampleList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped, so a drag or a shift-click rebuilds the editor once, when
        // the selection settles.
        if (!e.getValueIsAdjusting()) {
          runSafely("The example could not be shown", new Runnable() {
            @Override
            public void run() {
              onSelectionChanged();
            }
          });
        }
      }
    });

    this.saveButton = new JButton("Save changes");
    this.openImageButton = new JButton("Open image");
    final JButton openFolderButton = new JButton("Open examples folder");
    final JButton categoriesButton = new JButton("Categories…");
    saveButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafely("The changes could not be saved", new Runnable() {
          @Override
          public void run() {
            saveChanges();
          }
        });
      }
    });
    openImageButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafely("The image could not open", new Runnable() {
          @Override
          public void run() {
            final ExampleRow selected = exampleList.getSelectedValue();
            // A trash row opens its file from the bin path; otherwise the selected live example is
            // opened by id and stored path.
            if (selected != null && selected.trashEntry != null) {
              ExamplesDialog.this.host.getHost().openFile(
                dialog, selected.trashEntry.getFileName(), selected.trashEntry.getBinPath());
            } else if (selectedExample != null) {
              ExamplesDialog.this.host.getHost().openExampleFile(
                dialog, selectedExample.id, "Example", Paths.get(selectedExample.path));
            }
          }
        });
      }
    });
    openFolderButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafely("The examples folder could not open", new Runnable() {
          @Override
          public void run() {
            ExamplesDialog.this.host.openFolder();
          }
        });
      }
    });
    categoriesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafely("Categories could not open", new Runnable() {
          @Override
          public void run() {
            openCategoryDialog();
          }
        });
      }
    });

    // The trade log serves as the recycle bin here; the BinView below is how the shared buttons
    // see this dialog's rows.
    this.actions = new RecycleBinButtons(host.getHost().getTradeLog(), host.getHost().getPrompter(),
      new RecycleBinButtons.BinView() {
        @Override
        public java.util.List<Path> selectedImages() {
          // The linked set drops duplicate paths, since one example can appear under several
          // headings, and keeps the selection order.
          java.util.LinkedHashSet<Path> images = new java.util.LinkedHashSet<Path>();
          for (ExampleRow row : exampleList.getSelectedValuesList()) {
            if (row.example != null) {
              images.add(Paths.get(row.example.path));
            }
          }
          return new java.util.ArrayList<Path>(images);
        }
        @Override
        public java.util.List<com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry> selectedTrashed() {
          java.util.ArrayList<com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry> trashed =
            new java.util.ArrayList<com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry>();
          for (ExampleRow row : exampleList.getSelectedValuesList()) {
            if (row.trashEntry != null) {
              trashed.add(row.trashEntry);
            }
          }
          return trashed;
        }
        @Override
        public java.util.List<com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry> trashContents() {
          java.util.ArrayList<com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry> trashed =
            new java.util.ArrayList<com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry>();
          // Unlike selectedTrashed, this returns every trash row in the list, whether selected or
          // not.
          for (int i = 0; i < listModel.size(); i++) {
            if (listModel.get(i).trashEntry != null) {
              trashed.add(listModel.get(i).trashEntry);
            }
          }
          return trashed;
        }
        @Override
        public Component parentComponent() {
          return dialog;
        }
        @Override
        public void showMessage(String message) {
          statusLabel.setText(message);
        }
        @Override
        public void refresh() {
          // Every bin action that changes files ends by rebuilding the list from the store.
          reloadList();
        }
        @Override
        public void showError(String message, Runnable action) {
          runSafely(message, action);
        }
      }, "example", "examples");

    // Wrapping rows rather than scrolling sideways.
    final JPanel actionRow = new JPanel(new WrapLayout(6, 4));
    actionRow.add(saveButton);
    actionRow.add(openImageButton);
    actionRow.add(openFolderButton);
    actionRow.add(categoriesButton);
    // The shared bin buttons follow the four fixed buttons in the same wrapping row.
    for (JButton button : actions.buttons()) {
      actionRow.add(button);
    }
    final JPanel editorSouth = new JPanel(new BorderLayout(4, 4));
    editorSouth.add(actionRow, BorderLayout.NORTH);
    editorSouth.add(statusLabel, BorderLayout.SOUTH);
    editorPanel.add(editorSouth, BorderLayout.SOUTH);

    final JScrollPane listScroll = new JScrollPane(exampleList);
    listScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // Re-measure wrapped rows when the width changes.
    listScroll.getViewport().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Toggling the fixed cell height makes the list drop its cached row sizes and ask the
        // renderer again, which now reads the new viewport width.
        exampleList.setFixedCellHeight(1);
        exampleList.setFixedCellHeight(-1);
      }
    });
    // 560 matches the width the renderer assumes before the viewport has been laid out.
    listScroll.setPreferredSize(new Dimension(560, 220));

    final JPanel content = new JPanel(new BorderLayout(8, 8));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(buildFilterPanel(), BorderLayout.NORTH);
    content.add(listScroll, BorderLayout.CENTER);
    content.add(editorPanel, BorderLayout.SOUTH);
    dialog.setContentPane(content);

    // Starts with an empty, disabled editor; saveButton is already assigned at this point, so it
    // is disabled too.
    showEditor(null);
  }

  /** The filter bar: one labelled control per filter, each change reloading the list. */
  private JPanel buildFilterPanel() {
    final JPanel bar = new JPanel(new WrapLayout(6, 4));
    showBox.getAccessibleContext().setAccessibleName("Show");
    categoryBox.getAccessibleContext().setAccessibleName("Category");
    setupBox.getAccessibleContext().setAccessibleName("Setup filter");
    instrumentBox.getAccessibleContext().setAccessibleName("Instrument");
    dateBox.getAccessibleContext().setAccessibleName("Date");
    tagBox.getAccessibleContext().setAccessibleName("Tag");
    searchField.getAccessibleContext().setAccessibleName("Search descriptions");
    // The search field explains itself in a tooltip.
    HoverTips.setTipText(searchField, host.getHost().localize("Shows the examples whose description contains these words."));
    host.getHost().styleTextField(searchField);
    // The labels and the fields are paired by index, so both arrays must keep the same length and
    // order.
    final String[] fieldLabels = {"Show:", "Category:", "Setup:", "Instrument:", "Date:", "Tag:", "Search:"};
    final javax.swing.JComponent[] fields = {showBox, categoryBox, setupBox, instrumentBox, dateBox, tagBox, searchField};
    for (int i = 0; i < fields.length; i++) {
      final JPanel cell = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
      cell.setOpaque(false);
      final JLabel label = new JLabel(fieldLabels[i]);
      label.setLabelFor(fields[i]);
      cell.add(label);
      cell.add(fields[i]);
      bar.add(cell);
    }

    // Repopulating a combo fires action events, so the updating flag stops refreshFilterChoices
    // from triggering a reload from inside reloadList.
    final ActionListener reload = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!updating) {
          runSafely("The list could not be filtered", new Runnable() {
            @Override
            public void run() {
              // A stale message from an earlier action is cleared before the new list is shown.
              statusLabel.setText(" ");
              reloadList();
            }
          });
        }
      }
    };
    showBox.addActionListener(reload);
    categoryBox.addActionListener(reload);
    setupBox.addActionListener(reload);
    instrumentBox.addActionListener(reload);
    dateBox.addActionListener(reload);
    tagBox.addActionListener(reload);
    // Each inserted or removed character reloads the list; changedUpdate reports attribute changes
    // only and is ignored.
    searchField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        reload.actionPerformed(null);
      }
      public void removeUpdate(DocumentEvent e) {
        reload.actionPerformed(null);
      }
      public void changedUpdate(DocumentEvent e) {
      }
    });
    return bar;
  }

  /**
   * Asks the recycle bin to sweep its entries, then reloads the list and reports what moved to the Windows
   * Recycle Bin. Does nothing when there is no recycle bin.
   */
  void checkTrash() {
    // The trade log is the recycle bin; with none the sweep is skipped rather than run inside
    // runSafely.
    final RecycleBin trash = host.getHost().getTradeLog();
    if (trash == null) {
      return;
    }
    runSafely("Recently deleted could not be checked", new Runnable() {
      @Override
      public void run() {
        // The callback may arrive after the dialog has closed, so it returns early once the dialog
        // is no longer displayable.
        trash.purgeOlderThan(System.currentTimeMillis(),
          new java.util.function.Consumer<RecycleBin.Result>() {
            @Override
            public void accept(RecycleBin.Result result) {
              if (!dialog.isDisplayable()) {
                return;
              }
              reloadList();
              // A status message appears only when at least one entry was handled; otherwise the
              // current message is left alone.
              if (result.count > 0) {
                statusLabel.setText(
                  RecycleBinButtons.summarize(result, "moved to the Windows Recycle Bin", "still in Recently deleted"));
              }
            }
          });
      }
    });
  }

  /**
   * ALL and RECENTLY_DELETED both give a false organizing flag; the deleted view never reaches the
   * filter, since reloadList returns before building one.
   */
  ExampleFilter currentFilter() {
    return new ExampleFilter(
      NEEDS_ORGANIZING_LABEL.equals(showBox.getSelectedItem()),
      selectedId(categoryBox),
      selectedId(setupBox),
      selectedId(instrumentBox),
      (ExampleFilter.TimeRange) dateBox.getSelectedItem(),
      selectedId(tagBox),
      searchField.getText());
  }

  /** The selected option's id, or null for no selection or the unconstrained "Any" entry. */
  private static String selectedId(JComboBox<CategoryOption> box) {
    // The "No category" option has the id "" rather than null, so it stays a real constraint
    // distinct from Any.
    final CategoryOption selected = (CategoryOption) box.getSelectedItem();
    return selected == null ? null : selected.id;
  }

  private static void fillCombo(JComboBox<CategoryOption> box, java.util.List<CategoryOption> options) {
    // Read before removeAllItems, which would lose the selection; if the id is no longer offered
    // the box falls back to Any at index 0.
    final String keep = selectedId(box);
    box.removeAllItems();
    box.addItem(new CategoryOption(null, ANY_LABEL));
    int index = 0;
    for (CategoryOption option : options) {
      box.addItem(option);
      if (keep != null && keep.equals(option.id)) {
        // Index 0 is Any, so with options [NQ, ES] and ES kept, ES sits at index 2; a null keep
        // never matches, leaving Any selected.
        index = box.getItemCount() - 1;
      }
    }
    box.setSelectedIndex(index);
  }

  /** Rebuilds the dropdown choices from what the library currently holds, keeping each current selection. */
  private void refreshFilterChoices(java.util.List<ExampleStore.ExampleRecord> all,
                                    java.util.List<CategoryStore.Category> categories) {
    // The finally block resets the flag even when a store read throws, so filter events are never
    // left suppressed.
    updating = true;
    try {
      final java.util.ArrayList<CategoryOption> categoryOptions = new java.util.ArrayList<CategoryOption>();
      for (CategoryStore.Category category : categories) {
        categoryOptions.add(new CategoryOption(category.id, category.displayLabel()));
      }
      // The "No category" option is always appended after the real categories.
      categoryOptions.add(new CategoryOption("", "No category"));
      fillCombo(categoryBox, categoryOptions);

      final java.util.ArrayList<CategoryOption> setups = new java.util.ArrayList<CategoryOption>();
      for (String setup : ExampleFilter.distinctSetups(all)) {
        setups.add(new CategoryOption(setup, setup));
      }
      fillCombo(setupBox, setups);

      final java.util.ArrayList<CategoryOption> instruments = new java.util.ArrayList<CategoryOption>();
      for (String instrument : ExampleFilter.distinctInstruments(all)) {
        instruments.add(new CategoryOption(instrument, instrument));
      }
      fillCombo(instrumentBox, instruments);

      final java.util.ArrayList<CategoryOption> tags = new java.util.ArrayList<CategoryOption>();
      // Tag choices come from the store's top tags, not from the loaded records.
      for (String tag : host.getStore().getTopTags()) {
        tags.add(new CategoryOption(tag, tag));
      }
      fillCombo(tagBox, tags);
    } finally {
      updating = false;
    }
  }

  /** Re-reads the store and rebuilds the list, keeping the selection when the same picture is still shown. */
  void reloadList() {
    // Clearing the model clears the selection, whose listener resets selectedExample, so the
    // selected id and row text are captured first.
    final String selectedId = selectedExample == null ? null : selectedExample.id;
    final String selectedText = exampleList.getSelectedValue() == null ? null : exampleList.getSelectedValue().text;
    listModel.clear();

    final java.util.List<ExampleStore.ExampleRecord> all = host.getStore().getAll();
    final java.util.List<CategoryStore.Category> categories = host.getCategories().readCategories();
    // The combos are refilled before currentFilter reads them, so a selection whose option
    // vanished has already fallen back to Any.
    refreshFilterChoices(all, categories);

    final boolean deleted = RECENTLY_DELETED_LABEL.equals(showBox.getSelectedItem());
    for (javax.swing.JComponent filterField : new javax.swing.JComponent[] {
        categoryBox, setupBox, instrumentBox, dateBox, tagBox, searchField}) {
      // In Recently deleted the filters do not apply, so every filter control except the Show box
      // is disabled.
      filterField.setEnabled(!deleted);
    }
    if (deleted) {
      showRecentlyDeleted();
      return;
    }
    // Retired categories count as valid ids too, since readCategories returns them along with the
    // active ones.
    final java.util.Set<String> validIds = new java.util.HashSet<String>();
    for (CategoryStore.Category category : categories) {
      validIds.add(category.id);
    }

    final ExampleFilter filter = currentFilter();
    final long now = System.currentTimeMillis();
    final java.util.ArrayList<ExampleStore.ExampleRecord> visible = new java.util.ArrayList<ExampleStore.ExampleRecord>();
    for (ExampleStore.ExampleRecord example : all) {
      if (filter.matches(example, validIds, now, java.time.ZoneId.systemDefault())) {
        visible.add(example);
      }
    }

    // While a filter hides examples, groups that hold none of the shown examples are left out; empty retired
    // categories are never shown.
    final boolean filtered = visible.size() != all.size();
    for (CategoryStore.Category category : categories) {
      final java.util.ArrayList<ExampleStore.ExampleRecord> inGroup = new java.util.ArrayList<ExampleStore.ExampleRecord>();
      for (ExampleStore.ExampleRecord example : visible) {
        // An example in several categories is listed once under each of them.
        if (example.categories.contains(category.id)) {
          inGroup.add(example);
        }
      }
      if (inGroup.isEmpty() && (category.retired || filtered)) {
        continue;
      }
      final String heading = category.displayLabel() + " (" + inGroup.size() + ")";
      listModel.addElement(new ExampleRow(heading, null));
      // Each group lists its examples in reverse of the store's order.
      for (int i = inGroup.size() - 1; i >= 0; i--) {
        // The checker is told about each path and then handed to the row, whose isMissing asks it
        // again whenever the row is painted.
        host.getDisposables().checkFile(inGroup.get(i).path);
        listModel.addElement(new ExampleRow(heading, inGroup.get(i), host.getDisposables()));
      }
    }
    // Collects shown examples whose ids match no known category, including those with an empty
    // list or ids of categories that no longer exist.
    final java.util.ArrayList<ExampleStore.ExampleRecord> uncategorized = new java.util.ArrayList<ExampleStore.ExampleRecord>();
    for (ExampleStore.ExampleRecord example : visible) {
      boolean anyValid = false;
      for (String id : example.categories) {
        if (validIds.contains(id)) {
          anyValid = true;
          break;
        }
      }
      if (!anyValid) {
        uncategorized.add(example);
      }
    }
    if (!uncategorized.isEmpty()) {
      final String heading = "No category (" + uncategorized.size() + ")";
      listModel.addElement(new ExampleRow(heading, null));
      for (int i = uncategorized.size() - 1; i >= 0; i--) {
        host.getDisposables().checkFile(uncategorized.get(i).path);
        listModel.addElement(new ExampleRow(heading, uncategorized.get(i), host.getDisposables()));
      }
    }

    int restore = -1;
    // An example listed under several headings yields several matches; the first match is taken,
    // and a later one replaces it only when its heading text equals the captured one.
    for (int i = 0; i < listModel.size() && selectedId != null; i++) {
      final ExampleRow row = listModel.get(i);
      // Example: the example was selected under "B (2)" and sits in A and B; the A row matches
      // first, then the B row wins on equal text. If B's count changed to "B (3)", the A row stays
      // selected.
      if (row.example != null && selectedId.equals(row.example.id)
          && (restore < 0 || row.text.equals(selectedText))) {
        restore = i;
      }
    }
    if (restore >= 0) {
      // Selecting fires onSelectionChanged, which rebuilds the editor from the freshly loaded
      // record.
      exampleList.setSelectedIndex(restore);
    } else {
      exampleList.clearSelection();
      selectedExample = null;
      showEditor(null);
    }
    // These messages are set only when the list is empty; otherwise the current status text is
    // kept.
    if (all.isEmpty()) {
      statusLabel.setText("No examples yet. Left-click the Example camera to save one.");
    } else if (visible.isEmpty()) {
      statusLabel.setText("No examples match these filters");
    }
    // False tells the bin buttons that live pictures, not trash entries, are listed.
    actions.updateButtons(false);
  }

  /** Lists the trashed examples under one heading. The filters do not apply here. */
  private void showRecentlyDeleted() {
    final RecycleBin trash = host.getHost().getTradeLog();
    final java.util.ArrayList<RecycleBin.Entry> examples = new java.util.ArrayList<RecycleBin.Entry>();
    if (trash != null) {
      // Only entries holding an "examples" set are shown; other trashed items in the same bin are
      // left out.
      for (RecycleBin.Entry entry : trash.currentItems()) {
        if (entry.hasSet("examples")) {
          examples.add(entry);
        }
      }
    }
    final String heading = RECENTLY_DELETED_LABEL + " (" + examples.size() + ")";
    listModel.addElement(new ExampleRow(heading, null));
    for (RecycleBin.Entry entry : examples) {
      listModel.addElement(new ExampleRow(heading, null, entry));
    }
    // Trash rows have no live record, so the editor stays empty and disabled in this view.
    exampleList.clearSelection();
    selectedExample = null;
    showEditor(null);
    if (examples.isEmpty()) {
      statusLabel.setText("Recently deleted is empty");
    }
    actions.updateButtons(true);
  }

  /** Repaints the list and updates the Open image button for the current selection. */
  void refreshSelection() {
    runSafely("The list could not repaint", new Runnable() {
      @Override
      public void run() {
        exampleList.repaint();
        final ExampleRow row = exampleList.getSelectedValue();
        if (openImageButton != null) {
          // Open image is disabled for headings and for rows whose image is missing, and the
          // tooltip explains the missing case.
          final boolean missing = row != null && row.isMissing();
          openImageButton.setEnabled(row != null && !row.isHeader() && !missing);
          HoverTips.setTipText(openImageButton, missing
            ? "The image file is not on disk (it was deleted outside Pipper). Delete removes Pipper's record of it."
            : null);
        }
      }
    });
  }

  /**
   * Rewrites the stored image paths in the listed rows and the selection; with rollback the map is applied from
   * new back to old. Records are rebuilt rather than mutated.
   */
  void remapPaths(java.util.Map<Path, Path> oldToNew, boolean rollback) {
    // Touches the list model and the selection, so it refuses to run off the event dispatch
    // thread.
    if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("EDT required");
    }
    for (int i = 0; i < listModel.size(); i++) {
      final ExampleRow row = listModel.get(i);
      if (row.example != null) {
        // ExampleRow.example is left non-final so this rebuilt record can replace it in place.
        row.example = remapExample(row.example, oldToNew, rollback);
      }
    }
    if (selectedExample != null) {
      selectedExample = remapExample(selectedExample, oldToNew, rollback);
    }
    exampleList.repaint();
  }

  private static ExampleStore.ExampleRecord remapExample(ExampleStore.ExampleRecord record,
                                                         java.util.Map<Path, Path> oldToNew, boolean rollback) {
    for (java.util.Map.Entry<Path, Path> entry : oldToNew.entrySet()) {
      // With rollback each pair is read backwards: for the map {a → b}, a record stored at b is
      // moved back to a.
      final Path from = rollback ? entry.getValue() : entry.getKey();
      final Path to = rollback ? entry.getKey() : entry.getValue();
      // The first entry whose source matches wins; a record matching no entry is returned
      // unchanged.
      if (CaptureRecord.isSamePath(record.path, from.toString())) {
        return new ExampleStore.ExampleRecord(
          record.id, to.toString(), record.capturedAtMs, record.instrument,
          record.categories, record.setup, record.tags, record.description);
      }
    }
    return record;
  }

  private void onSelectionChanged() {
    final ExampleRow selected = exampleList.getSelectedValue();
    // With several rows selected, the editor follows the first one; headings and trash rows give
    // null and so an empty, disabled editor.
    selectedExample = selected == null ? null : selected.example;
    showEditor(selectedExample);
    // The bin buttons need to know which view is shown to decide which actions apply.
    actions.updateButtons(RECENTLY_DELETED_LABEL.equals(showBox.getSelectedItem()));
    if (openImageButton != null) {
      final boolean missing = selected != null && selected.isMissing();
      openImageButton.setEnabled(selected != null && !selected.isHeader() && !missing);
      HoverTips.setTipText(openImageButton, missing
        ? "The image file is not on disk (it was deleted outside Pipper). Delete removes Pipper's record of it."
        : null);
    }
  }

  private void showEditor(ExampleStore.ExampleRecord example) {
    if (editor != null) {
      editorPanel.remove(editor);
    }
    // A fresh editor each time picks up the current categories, top tags and linked trade ids.
    editor = new ExampleEditorPanel(host.getCategories(), host.getStore().getTopTags(), host.getHost().getLinkedTradeIds(),
      host.getHost()::localize, host.getHost()::styleTextField);
    if (example != null) {
      editor.setValues(example.categories, example.setup, example.tags, example.description);
    } else {
      editor.setValues(null, null, null, "");
    }
    // Without a record the editor and all its children are disabled, and so is Save.
    setEnabledRecursive(editor, example != null);
    if (saveButton != null) {
      saveButton.setEnabled(example != null);
    }
    editorPanel.add(editor, BorderLayout.CENTER);
    editorPanel.revalidate();
    editorPanel.repaint();
  }

  private void saveChanges() {
    if (selectedExample == null) {
      statusLabel.setText("Select an example first");
      return;
    }
    // The edited copy is built from the current editor values before anything is disabled.
    final ExampleStore.ExampleRecord updated = selectedExample.copyWith(editor.selectedCategories(), editor.selectedSetup(), editor.tags(), editor.description());
    final ExampleEditorPanel saved = editor;
    // The editor and Save stay disabled until the host reports back, so a second save cannot start
    // on the same edits.
    setEnabledRecursive(saved, false);
    saveButton.setEnabled(false);
    statusLabel.setText("Saving changes…");
    host.saveExample(updated, new java.util.function.BiConsumer<Boolean, String>() {
      @Override
      public void accept(Boolean result, String message) {
        if (!dialog.isDisplayable()) {
          return;
        }
        // If the dialog closed, the editor was replaced or another example is selected, the result
        // belongs to an earlier selection and is dropped.
        if (editor != saved || selectedExample == null || !selectedExample.id.equals(updated.id)) {
          return;
        }
        setEnabledRecursive(saved, true);
        saveButton.setEnabled(true);
        statusLabel.setText(message);
        // On failure the editor is re-enabled with the user's edits still in it; on success the
        // selected record takes the saved values first.
        if (result) {
          selectedExample = selectedExample.copyWith(
            updated.categories, updated.setup, updated.tags, updated.description);
          // Reload so the list and the filter choices show the saved values.
          reloadList();
        }
      }
    });
  }

  /**
   * Create, rename and retire categories in one small dialog. Renaming keeps the category's id, so the examples
   * that carry it follow the new name.
   */
  private void openCategoryDialog() {
    // A second modeless dialog owned by the examples dialog's window; it reloads the main list
    // after each change.
    final JDialog well = new JDialog(WindowLocator.findTopLevel(dialog), "Categories", Dialog.ModalityType.MODELESS);
    well.setName("pipper.examples.categories");
    well.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    host.getHost().placeDialog(well);
    final DefaultListModel<CategoryStore.Category> wellModel = new DefaultListModel<CategoryStore.Category>();
    final JList<CategoryStore.Category> wellList = new HoverTips.HoverList<CategoryStore.Category>(wellModel);
    wellList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value == null
          ? "" : ((CategoryStore.Category) value).displayLabel(), index, isSelected, cellHasFocus);
        // The foreground is blended against the selection or list background, as in the main list.
        final Color listColor = isSelected ? list.getSelectionBackground() : list.getBackground();
        setForeground(com.calnera.bookmap.pipper.screenshot.ScreenshotController.blendColors(
          isSelected ? list.getSelectionForeground() : list.getForeground(), listColor));
        return this;
      }
    });
    final JTextField nameField = new JTextField(18);
    nameField.getAccessibleContext().setAccessibleName("Category name");
    host.getHost().styleTextField(nameField);
    final JLabel status = new JLabel(" ");
    // Reads the categories afresh each time, so the list shows retired ones and new names;
    // clearing it also clears the selection.
    final Runnable reloadWell = new Runnable() {
      @Override
      public void run() {
        wellModel.clear();
        for (CategoryStore.Category category : host.getCategories().readCategories()) {
          wellModel.addElement(category);
        }
      }
    };
    wellList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        final CategoryStore.Category selected = wellList.getSelectedValue();
        if (selected != null) {
          // Selecting a category copies its name into the field, ready for a rename.
          nameField.setText(selected.name);
        }
      }
    });

    final JButton create = new JButton("Create");
    final JButton rename = new JButton("Rename");
    final JButton retire = new JButton("Retire / bring back");
    final java.util.function.Consumer<String> wellStatus = status::setText;
    create.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafelyWith(wellStatus, "The category could not be created", new Runnable() {
          @Override
          public void run() {
            final CategoryStore.Category created = host.getCategories().addCategory(nameField.getText());
            // A null result means nothing was created; the message points at an empty name.
            status.setText(created == null ? "Not created: type a name" : "Category created");
            reloadWell.run();
            reloadList();
          }
        });
      }
    });
    rename.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafelyWith(wellStatus, "The category could not be renamed", new Runnable() {
          @Override
          public void run() {
            final CategoryStore.Category selected = wellList.getSelectedValue();
            // Renaming needs a selected category; the id stays the same, so examples that carry it
            // follow the new name.
            final boolean did = selected != null
              && host.getCategories().renameCategory(selected.id, nameField.getText());
            status.setText(did ? "Renamed; its examples follow" : "Select a category and type its new name");
            reloadWell.run();
            reloadList();
          }
        });
      }
    });
    retire.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSafelyWith(wellStatus, "The category could not change", new Runnable() {
          @Override
          public void run() {
            final CategoryStore.Category selected = wellList.getSelectedValue();
            if (selected == null) {
              status.setText("Select a category");
              return;
            }
            // The toggle inverts the value read before the change, so the message below, read from
            // the same snapshot, describes what just happened.
            host.getCategories().setRetired(selected.id, !selected.retired);
            status.setText(selected.retired
              ? "Brought back" : "Retired; its examples keep it and are not removed");
            reloadWell.run();
            reloadList();
          }
        });
      }
    });

    reloadWell.run();
    final JPanel buttons = new JPanel(new WrapLayout(6, 4));
    buttons.add(nameField);
    buttons.add(create);
    buttons.add(rename);
    buttons.add(retire);
    final JPanel panel = new JPanel(new BorderLayout(6, 6));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    final JScrollPane wellScroll = new JScrollPane(wellList);
    wellScroll.setPreferredSize(new Dimension(320, 160));
    panel.add(wellScroll, BorderLayout.CENTER);
    final JPanel south = new JPanel(new BorderLayout(4, 4));
    south.add(buttons, BorderLayout.NORTH);
    south.add(status, BorderLayout.SOUTH);
    panel.add(south, BorderLayout.SOUTH);
    well.setContentPane(panel);
    well.pack();
    well.setLocationRelativeTo(dialog);
    well.setVisible(true);
  }

  private void runSafely(String message, Runnable action) {
    // Failures are reported on the main dialog's status line.
    host.runGuarded(statusLabel::setText, message, action);
  }

  private void runSafelyWith(java.util.function.Consumer<String> sink, String message, Runnable action) {
    // Same guard, but messages go to the given sink, such as the category dialog's own status
    // label.
    host.runGuarded(sink, message, action);
  }

  /** The editor is built fresh per selection, so its children are switched recursively. */
  private static void setEnabledRecursive(Component component, boolean enabled) {
    // Disables the container and, recursively, every nested child, since disabling a container
    // alone leaves its children enabled.
    component.setEnabled(enabled);
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        setEnabledRecursive(child, enabled);
      }
    }
  }

  /** One row of the grouped list: a group heading, a live picture, or a trashed picture under recently deleted. */
  static final class ExampleRow {
    /**
     * For a heading, the heading label; for an item row, the label of the heading it sits under,
     * which reloadList matches to restore the selection.
     */
    final String text;
    /**
     * Null for headings and trash rows.
     */
    ExampleStore.ExampleRecord example;
    /** Non-null when the row is a trashed picture rather than a live one. */
    final RecycleBin.Entry trashEntry;

    /** Checks the filesystem as the row is painted, so deletions outside Pipper show up live. */
    private final ImageFileChecker imageChecker;

    ExampleRow(String text, ExampleStore.ExampleRecord example) {
      this(text, example, null, null);
    }

    ExampleRow(String text, ExampleStore.ExampleRecord example, ImageFileChecker imageChecker) {
      this(text, example, null, imageChecker);
    }

    ExampleRow(String text, ExampleStore.ExampleRecord example, RecycleBin.Entry trashEntry) {
      this(text, example, trashEntry, null);
    }

    ExampleRow(String text, ExampleStore.ExampleRecord example, RecycleBin.Entry trashEntry,
               ImageFileChecker imageChecker) {
      this.text = text;
      this.example = example;
      this.trashEntry = trashEntry;
      this.imageChecker = imageChecker;
    }

    /** A live row whose image file is gone from the disk, or a trashed entry marked as missing. */
    boolean isMissing() {
      // A trash row reports its entry's missing flag; a live row asks the checker, and a row
      // without a checker is never missing.
      return trashEntry != null ? trashEntry.missing
        : example != null && imageChecker != null && imageChecker.isMissing(example.path);
    }

    /** The note appended to a row whose image is missing; empty otherwise. */
    private String missingNote() {
      if (!isMissing()) {
        return "";
      }
      return trashEntry != null ? "  ·  image was already gone" : "  (image missing)";
    }

    boolean isHeader() {
      // A row is a heading only when it has neither a live record nor a trash entry.
      return example == null && trashEntry == null;
    }

    @Override
    public String toString() {
      if (trashEntry != null) {
        // The trash entry keeps the example's stored line; only its first line is parsed, and
        // without it the file name is shown.
        final java.util.List<String> lines = trashEntry.sets.get("examples");
        final ExampleStore.ExampleRecord picture = lines == null || lines.isEmpty()
          ? null : ExampleStore.parseRecord(lines.get(0));
        // Example: a null instrument and an empty description give a blank detail, so the file
        // name is shown instead.
        final String detail = picture == null
          ? trashEntry.getFileName()
          : (picture.instrument == null ? "" : picture.instrument)
            + (picture.description.isEmpty() ? "" : "  ·  " + picture.description);
        // The four leading spaces are trimmed off by the renderer; the indentation on screen comes
        // from the label's border.
        return "    deleted " + ExampleManager.formatTime(trashEntry.deletedAtMs) + "  ·  "
          + (detail.trim().isEmpty() ? trashEntry.getFileName() : detail) + missingNote();
      }
      return example == null ? text
        : "    " + ExampleManager.formatTime(example.capturedAtMs)
          + "  ·  " + (example.instrument == null ? "" : example.instrument)
          + (example.description.isEmpty() ? "" : "  ·  " + example.description) + missingNote();
    }
  }

  /** A labelled filter choice; the id drives matching, the label is what the user reads. */
  static final class CategoryOption {
    /**
     * Null means Any and "" means No category; any other value is a category id, setup, instrument
     * or tag.
     */
    final String id;
    final String label;

    CategoryOption(String id, String label) {
      this.id = id;
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }
}

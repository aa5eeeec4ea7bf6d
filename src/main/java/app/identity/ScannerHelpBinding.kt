package app.identity

import android.widget.LinearLayout

/**
 * The views of the scanner help page (uq_scan_fragment_scanner_help): its help content and toolbar.
 */
class ScannerHelpBinding(val root: LinearLayout, val cameraHelp: CameraHelpBinding, val toolbar: ToolbarBinding)

package com.brareto.lab;

/**
 * Índice de recursos de Android generado.
 */
public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int brareto_logo = 0x7f050002;
    public static int ic_launcher_background = 0x7f050009;
    public static int ic_launcher_fg_logo = 0x7f05000a;
    public static int ic_launcher_foreground = 0x7f05000b;
    public static int ic_stat_brareto = 0x7f05000c;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_BRARETOLab = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    public static int file_paths = 0x7f0d0002;
  }
}

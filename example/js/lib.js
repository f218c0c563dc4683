var libLoaded = "yes";

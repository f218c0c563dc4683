var rawLoaded = "yes";

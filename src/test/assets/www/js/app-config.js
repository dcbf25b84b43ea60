var BACKEND_URL = "https://shop.example.com";
